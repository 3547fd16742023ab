/*
 * Implements a JCE DES cipher by passing nearly every engine call on to a CipherCore, which holds
 * the mode, padding, key, IV and current operation. The nested concrete classes fix mode and
 * padding when they are built. They also pick the core: the single-part CipherCore, or the
 * multi-part core for CBC with PKCS5 padding only. A caller initializes through engineInit, then
 * feeds data through engineUpdate and engineDoFinal. The block size and the key-size check are
 * answered here, without the core.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.service.SdkmsAPI;
import com.cysavik.sdkms.jce.provider.service.SymmetricCrypt;
import com.cysavik.sdkms.v1.model.CryptMode;
import com.cysavik.sdkms.v1.model.ObjectType;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.ShortBufferException;

public abstract class DESCipher extends CipherSpi {

    private static final Logger LOGGER = Logger.getLogger(DESCipher.class.getName());

    /**
     * Shared by every instance; BaseDESCipher uses it to report mode or padding errors raised
     * during construction.
     */
    private static final SdkmsAPI sdkmsAPI = new SdkmsAPI(LOGGER);

    /**
     * Each cipher instance owns one core for its whole life, so all state between init, update and
     * doFinal lives there.
     */
    CipherCore cipherCore;

    public DESCipher(CipherCore cipherCore) {
        this.cipherCore = cipherCore;
    }

    @Override
    protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen)
            throws IllegalBlockSizeException, BadPaddingException {
        // The completion log is written only after doFinal returns, so a thrown padding or
        // block-size error skips it.
        byte[] cipher = cipherCore.doFinal(input, inputOffset, inputLen);
        LOGGER.info(String.format("Cipher(%s/%s/%s) %s Operation is complete", ObjectType.DES, cipherCore.getCryptMode(),
                cipherCore.getPadding(), cipherCore.getOperation()));
        return cipher;
    }

    @Override
    protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
            throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {
        int size = cipherCore.doFinal(input, inputOffset, inputLen, output, outputOffset);
        LOGGER.info(String.format("Cipher(%s/%s/%s) %s Operation is complete", ObjectType.DES, cipherCore.getCryptMode(),
                cipherCore.getPadding(), cipherCore.getOperation()));
        return size;
    }

    @Override
    protected int engineGetBlockSize() {
        // DES works on 8-byte blocks; this matches the block size of 8 given to every core below.
        return 8;
    }

    @Override
    protected byte[] engineGetIV() {
        return cipherCore.getIv();
    }

    @Override
    protected int engineGetOutputSize(int inputLength) {
        return cipherCore.getOutputSize(inputLength);
    }

    @Override
    protected int engineGetKeySize(Key key) throws InvalidKeyException {
        // Only SdkmsDESKey can report a size. Any other SecretKey, such as a SecretKeySpec, falls
        // through to the second exception.
        if (!(key instanceof SecretKey)) {
            throw new InvalidKeyException("Only SecretKey is supported");
        }
        if (key instanceof SdkmsDESKey) {
            return ((SdkmsDESKey) key).getKeySize();
        }
        throw new InvalidKeyException("Unsupported Key type. Only SdkmsDESKey is supported");
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return cipherCore.getParameters(ObjectType.DES.toString());
    }

    /**
     * The SecureRandom argument is not passed on in this overload or the two below, so any IV must
     * come from the core or from params.
     */
    @Override
    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException {
        cipherCore.init(opmode, key);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipherCore.init(opmode, key, params);
    }

    @Override
    protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException, InvalidAlgorithmParameterException {
        cipherCore.init(opmode, key, params);
    }

    @Override
    protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
        cipherCore.setCryptMode(mode);
    }

    @Override
    protected void engineSetPadding(String padding) throws NoSuchPaddingException {
        cipherCore.setPadding(padding);
    }

    @Override
    protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
        return cipherCore.update(input, inputOffset, inputLen);
    }

    @Override
    protected int engineUpdate(byte[] input, int inputOffset, int inputLen,
            byte[] output, int outputOffset) throws ShortBufferException {
        return cipherCore.update(input, inputOffset, inputLen, output, outputOffset);
    }

    @Override
    protected void engineUpdateAAD(byte[] src, int offset, int len) {
        cipherCore.updateAAD(src, offset, len);
    }

    @Override
    protected void engineUpdateAAD(ByteBuffer byteBuffer) {
        // A null or empty buffer is ignored with a log line, and the core's AAD state is left
        // untouched.
        if (byteBuffer == null) {
            LOGGER.info("AAD byteBuffer is null");
            return;
        }

        // Counts the unread bytes; for example, position 4 and limit 10 give 6 bytes of AAD.
        int aadLength = byteBuffer.limit() - byteBuffer.position();
        if (aadLength <= 0) {
            LOGGER.info("AAD byteBuffer is empty");
            return;
        }

        int offset = 0;
        byte[] aad;

        // An array-backed buffer is read in place, without a copy. The offset adds the array
        // offset to the position, so arrayOffset 2 and position 4 start at index 6. Moving the
        // position to the limit marks the bytes as consumed, just as a get() would.
        if (byteBuffer.hasArray()) {
            offset = byteBuffer.arrayOffset() + byteBuffer.position();
            aad = byteBuffer.array();
            byteBuffer.position(byteBuffer.limit());
        } else {
            // A buffer with no array, such as a direct one, is copied out; get() advances its
            // position, and the offset stays 0.
            aad = new byte[aadLength];
            byteBuffer.get(aad);
        }

        cipherCore.updateAAD(aad, offset, aadLength);
    }

    @Override
    protected byte[] engineWrap(Key keyToWrap) throws IllegalBlockSizeException, InvalidKeyException {
        return cipherCore.wrap(keyToWrap);
    }

    @Override
    protected Key engineUnwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
            throws InvalidKeyException, NoSuchAlgorithmException {
        try {
            return cipherCore.unwrap(wrappedKey, wrappedKeyAlgorithm, wrappedKeyType);
        } catch (InvalidKeySpecException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
            throw new InvalidKeyException(e.getMessage());
        }
    }

    static abstract class BaseDESCipher extends DESCipher {
        /**
         * Mode is set before padding. A GeneralSecurityException from either step is turned into a
         * provider exception, because the public constructors declare no checked exceptions.
         */
        protected BaseDESCipher(CipherCore cipherCore, String mode, String padding) {
            super(cipherCore);
            try {
                engineSetMode(mode);
                engineSetPadding(padding);
            } catch (GeneralSecurityException gseException) {
                sdkmsAPI.raiseProviderException("Security error", gseException);
            }
        }
    }

    static abstract class SinglePartEngineDESCipher extends BaseDESCipher {
        protected SinglePartEngineDESCipher(String mode, String padding) {
            // Single-part core over SymmetricCrypt for DES, with an 8-byte block.
            super(new CipherCore(new SymmetricCrypt(ObjectType.DES), 8), mode, padding);
        }
    }

    static abstract class MultiPartEngineDESCipher extends BaseDESCipher {
        protected MultiPartEngineDESCipher(String mode, String padding) {
            // Multi-part core over MultiPartSymmetricCrypt, with the same 8-byte block.
            super(new MultiPartCipherCore(new MultiPartSymmetricCrypt(ObjectType.DES), 8), mode, padding);
        }
    }

    public static final class General extends SinglePartEngineDESCipher {
        public General() {
            // Generic DES entry; it starts as ECB with PKCS5 padding until engineSetMode or
            // engineSetPadding change it.
            super(CryptMode.ECB.toString(), "PKCS5PADDING");
        }
    }

    public static final class DesCbcPKCS5Padding extends MultiPartEngineDESCipher {
        public DesCbcPKCS5Padding() {
            super(CryptMode.CBC.toString(), "PKCS5PADDING");
        }
    }

    public static final class DesEcbNOPadding extends SinglePartEngineDESCipher {
        public DesEcbNOPadding() {
            super(CryptMode.ECB.toString(), "NOPADDING");
        }
    }

    public static final class DesCbcNOPadding extends SinglePartEngineDESCipher {
        public DesCbcNOPadding() {
            super(CryptMode.CBC.toString(), "NOPADDING");
        }
    }
}
