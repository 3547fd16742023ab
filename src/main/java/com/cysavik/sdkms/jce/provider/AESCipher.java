/*
 * Implements a JCE AES cipher whose concrete nested classes each fix a key size, mode and padding
 * when they are built. Every engine call is forwarded to a CipherCore, which holds the mode,
 * padding, key, IV and operation state for that instance. The CBC classes with PKCS5 padding get a
 * MultiPartCipherCore over MultiPartSymmetricCrypt; every other class gets a CipherCore over
 * SymmetricCrypt. Each init first checks the key against the fixed size and only then passes it to
 * the core. Update, AAD and doFinal calls then go to that same core, and doFinal logs the
 * completed operation.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.service.SdkmsAPI;
import com.cysavik.sdkms.jce.provider.service.SymmetricCrypt;
import com.cysavik.sdkms.v1.model.ObjectType;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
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
import javax.crypto.spec.SecretKeySpec;

/**
 * Implementation of AES cipher(used for encryption , decryption ,
 * iv generation, wrapping and unwrapping)
 * 
 */
public abstract class AESCipher extends CipherSpi {

	/**
	 * Shared by all instances: failure details are logged at FINE and routine events at INFO.
	 */
	private static final Logger LOGGER = Logger.getLogger(AESCipher.class.getName());

	private static final SdkmsAPI sdkmsApi = new SdkmsAPI(LOGGER);

	/**
	 * Key size in bits (128, 192 or 256), fixed by the concrete subclass; validateKey compares it
	 * with an SdkmsKey's own size.
	 */
	private int expectedKeySize;

	/**
	 * Each concrete constructor creates a new core, so cipher state is never shared between two
	 * instances.
	 */
	private CipherCore cipherCore;

	protected AESCipher(final CipherCore cipherCore, final int keySize) {
		super();
		expectedKeySize = keySize;
		this.cipherCore = cipherCore;
	}

	/**
	 * Sets mode and padding through the engine methods, which only works because the super
	 * constructor has already stored cipherCore.
	 */
	abstract static class BaseAESCipher extends AESCipher {

		protected BaseAESCipher(final CipherCore cipherCore, final int keySize, final String mode,
				final String padding) {

			super(cipherCore, keySize);

			// A fixed mode or padding string the core rejects is a configuration error; it is
			// rethrown as an unchecked ProviderException with the cause attached, so the nested
			// constructors declare no checked exceptions.
			try {
				engineSetMode(mode);
				engineSetPadding(padding);
			} catch (GeneralSecurityException gse) {
				// Indicates Configuration Error
				LOGGER.log(Level.FINE, "SDKMS JCE Operation is failed", gse);
				ProviderException pe = new ProviderException("Internal Error");
				pe.initCause(gse);
				throw pe;
			}
		}

	}

	/**
	 * The 16 passed to the core is the AES block size in bytes, the same value engineGetBlockSize
	 * returns.
	 */
	abstract static class SinglePartEngineAESCipher extends BaseAESCipher {

		protected SinglePartEngineAESCipher(final int keySize, final String mode, final String padding) {
			super(new CipherCore(new SymmetricCrypt(ObjectType.AES), 16), keySize, mode,
					padding);
		}

	}

	/**
	 * Only the three CBC classes with PKCS5 padding use this multi-part engine.
	 */
	abstract static class MultiPartEngineAESCipher extends BaseAESCipher {

		protected MultiPartEngineAESCipher(final int keySize, final String mode, final String padding) {
			super(new MultiPartCipherCore(new MultiPartSymmetricCrypt(ObjectType.AES),
					16), keySize, mode, padding);
		}
	}

	/**
	 * Each class below fixes one size, mode and padding triple; the no-argument constructor fixes
	 * the configuration, so callers cannot change the mode or padding later without going through
	 * the core.
	 */
	public static final class Aes128EcbPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes128EcbPKCS5Padding() {
			super(128, "ECB", "PKCS5PADDING");
		}
	}

	public static final class Aes192EcbPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes192EcbPKCS5Padding() {
			super(192, "ECB", "PKCS5PADDING");
		}
	}

	public static final class Aes256EcbPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes256EcbPKCS5Padding() {
			super(256, "ECB", "PKCS5PADDING");
		}
	}

	public static final class Aes128CfbPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes128CfbPKCS5Padding() {
			super(128, "CFB", "PKCS5PADDING");
		}
	}

	public static final class Aes192CfbPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes192CfbPKCS5Padding() {
			super(192, "CFB", "PKCS5PADDING");
		}
	}

	public static final class Aes256CfbPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes256CfbPKCS5Padding() {
			super(256, "CFB", "PKCS5PADDING");
		}
	}

	public static final class Aes128GcmPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes128GcmPKCS5Padding() {
			super(128, "GCM", "PKCS5PADDING");
		}
	}

	public static final class Aes192GcmPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes192GcmPKCS5Padding() {
			super(192, "GCM", "PKCS5PADDING");
		}
	}

	public static final class Aes256GcmPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes256GcmPKCS5Padding() {
			super(256, "GCM", "PKCS5PADDING");
		}
	}

	public static final class Aes128CbcNOPadding extends SinglePartEngineAESCipher {
		public Aes128CbcNOPadding() {
			super(128, "CBC", "NOPADDING");
		}
	}

	public static final class Aes192CbcNOPadding extends SinglePartEngineAESCipher {
		public Aes192CbcNOPadding() {
			super(192, "CBC", "NOPADDING");
		}
	}

	public static final class Aes256CbcNOPadding extends SinglePartEngineAESCipher {
		public Aes256CbcNOPadding() {
			super(256, "CBC", "NOPADDING");
		}
	}

	public static final class Aes128CbcPKCS5Padding extends MultiPartEngineAESCipher {
		public Aes128CbcPKCS5Padding() {
			super(128, "CBC", "PKCS5PADDING");
		}
	}

	public static final class Aes192CbcPKCS5Padding extends MultiPartEngineAESCipher {
		public Aes192CbcPKCS5Padding() {
			super(192, "CBC", "PKCS5PADDING");
		}
	}

	public static final class Aes256CbcPKCS5Padding extends MultiPartEngineAESCipher {
		public Aes256CbcPKCS5Padding() {
			super(256, "CBC", "PKCS5PADDING");
		}
	}

	public static final class Aes128CtrPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes128CtrPKCS5Padding() {
			super(128, "CTR", "PKCS5PADDING");
		}
	}

	public static final class Aes192CtrPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes192CtrPKCS5Padding() {
			super(192, "CTR", "PKCS5PADDING");
		}
	}

	public static final class Aes256CtrPKCS5Padding extends SinglePartEngineAESCipher {
		public Aes256CtrPKCS5Padding() {
			super(256, "CTR", "PKCS5PADDING");
		}
	}

	/**
	 * Method returns block size.
	 */
	@Override
	protected int engineGetBlockSize() {
		// AES always uses 16-byte blocks, whatever the key size.
		return 16;
	}

	/**
	 * Method returns IV.
	 */
	@Override
	protected byte[] engineGetIV() {
		return cipherCore.getIv();
	}

	/**
	 * Method returns algorithm Parameters.
	 */
	@Override
	protected AlgorithmParameters engineGetParameters() {
		return cipherCore.getParameters("AES");
	}

	/**
	 * Method returns key Size.
	 */
	@Override
	protected int engineGetKeySize(Key key) throws InvalidKeyException {
		// Only an SdkmsAESKey can report a size here; unlike validateKey, a plain SecretKeySpec is
		// refused.
		if (!(key instanceof SecretKey)) {
			throw new InvalidKeyException("Only SecretKey is supported");
		}
		if (key instanceof SdkmsAESKey) {
			return ((SdkmsAESKey) key).getKeySize();
		} else {
			throw new InvalidKeyException("Unsupported Key type. Only SdkmsAESKey is supported");
		}

	}

	/**
	 * Method sets padding.
	 */
	@Override
	protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		cipherCore.setPadding(padding);
	}

	/**
	 * The size estimate comes entirely from the core, which knows the current padding and buffered
	 * input.
	 */
	protected int engineGetOutputSize(int inputLength) {
		return cipherCore.getOutputSize(inputLength);
	}

	/**
	 * Method sets operating mode for Cipher.
	 */
	@Override
	protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
		cipherCore.setCryptMode(mode);
	}

	/**
	 * Method initializes the cipher engine and sets the mode.
	 */
	protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
		// The key is validated before the core sees it, so a key of the wrong size throws without
		// changing core state; the SecureRandom is ignored.
		validateKey(key, expectedKeySize);
		cipherCore.init(opmode, key);
	}

	/**
	 * Method initializes the cipher engine and sets the mode.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		validateKey(key, expectedKeySize);
		cipherCore.init(opmode, key, params);
	}

	/**
	 * Method initializes the cipher engine with AlgorithmParameters.
	 */
	protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		validateKey(key, expectedKeySize);
		cipherCore.init(opmode, key, params);
	}

	/**
	 * Passes additional authenticated data to the cipher core.
	 */
	protected void engineUpdateAAD(byte[] src, int offset, int len) {
		cipherCore.updateAAD(src, offset, len);
	}

	/**
	 * Returns the encrypted /decrypted part of the input, or null for empty input.
	 */
	protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLength) {
		// Only an input array of length zero takes this path and returns null; a non-empty array
		// with inputLength 0 still goes to the core.
		if (input.length == 0) {
			return null;
		}
		return cipherCore.update(input, inputOffset, inputLength);
	}

	protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		// As in the other update, an empty array means zero bytes written and the output buffer is
		// left untouched.
		if (input.length == 0) {
			return 0;
		}
		return cipherCore.update(input, inputOffset, inputLen, output, outputOffset);
	}

	@Override
	protected void engineUpdateAAD(ByteBuffer byteBuffer) {
		if (byteBuffer == null) {
			LOGGER.info("AAD byteBuffer is null");
			return;
		}

		// The bytes remaining in the buffer; for example, position 4 and limit 20 give 16 bytes of
		// AAD.
		final int aadLength = byteBuffer.limit() - byteBuffer.position();

		if (aadLength <= 0) {
			LOGGER.info("AAD byteBuffer is empty");
			return;
		}

		int offset = 0;
		byte[] aad;
		// An array-backed buffer is read in place: arrayOffset 2 and position 4 give offset 6. The
		// position is then moved to the limit so the caller sees the bytes as consumed, as get()
		// would have done.
		if (byteBuffer.hasArray()) {
			offset = byteBuffer.arrayOffset() + byteBuffer.position();
			aad = byteBuffer.array();

			// Set the position to the limit to indicate that all the bytes have been processed
			byteBuffer.position(byteBuffer.limit());
		} else {
			// A direct or read-only buffer is copied out; get() advances the position itself, and
			// the offset stays 0 into the copy.
			aad = new byte[aadLength];
			byteBuffer.get(aad);
		}

		cipherCore.updateAAD(aad, offset, aadLength);
	}

	/**
	 * This function does padding, if selected and returns encrypted /decrypted
	 * array at the end of encryption or Decryption.
	 */
	@Override
	protected byte[] engineDoFinal(final byte[] input, final int inputOffset, final int inputLen)
			throws IllegalBlockSizeException, BadPaddingException {

		// The log line is written only after the core returns, so a failed doFinal throws without
		// logging completion.
		byte[] cipher = cipherCore.doFinal(input, inputOffset, inputLen);

		// The mode, padding and operation in the message are read from the core at this point,
		// after the operation has finished.
		LOGGER.info(String.format("Cipher(%s_%d/%s/%s) %s Operation is complete", "AES",
				expectedKeySize, cipherCore.getCryptMode(), cipherCore.getPadding(), cipherCore.getOperation()));

		return cipher;

	}

	/**
	 * This function does padding, if selected and writes encrypted /decrypted array
	 * into output array at the end of encryption or Decryption.
	 */
	@Override
	protected int engineDoFinal(final byte[] input, final int inputOffset, final int inputLen, final byte[] output,
			final int outputOffset) throws ShortBufferException, IllegalBlockSizeException, BadPaddingException {

		// Returns the number of bytes the core wrote into output starting at outputOffset.
		final int size = cipherCore.doFinal(input, inputOffset, inputLen, output, outputOffset);

		LOGGER.info(String.format("Cipher(%s_%d/%s/%s) %s Operation is complete", "AES",
				expectedKeySize, cipherCore.getCryptMode(), cipherCore.getPadding(), cipherCore.getOperation()));

		return size;
	}

	/**
	 * wrap the passed-in key by key transport with aes cipher.
	 */
	@Override
	protected byte[] engineWrap(final Key key) throws IllegalBlockSizeException, InvalidKeyException {

		return cipherCore.wrap(key);
	}

	/**
	 * unwrap the passed-in wrapped key by key transport with aes cipher.
	 */
	@Override
	protected Key engineUnwrap(final byte[] wrappedKey, final String wrappedAlgName, final int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException {

		try {
			// An InvalidKeySpecException is turned into InvalidKeyException, which the SPI
			// signature allows; only the message carries over, and the full stack trace is logged
			// at FINE.
			return cipherCore.unwrap(wrappedKey, wrappedAlgName, wrappedKeyType);
		} catch (InvalidKeySpecException e) {
			LOGGER.log(Level.FINE, e.getMessage(), e);
			throw new InvalidKeyException(e.getMessage());
		}
	}

	/**
	 * Validate the AES keyLength and validate for instance of SecretKeySpec and
	 * SdkmsKey
	 * 
	 * @param key
	 * @param expectedKeySize
	 * @throws InvalidKeyException
	 */
	static void validateKey(final Key key, final int expectedKeySize) throws InvalidKeyException {
		// Rules: null is rejected; a SecretKeySpec passes with no size check; an SdkmsKey must
		// match exactly, so an expected 256 with an actual 128 throws "Expected: 256 , Actual:
		// 128"; any other key type is rejected.
		if (key == null) {
			throw new InvalidKeyException("Key must not be null");
		}
		if (key instanceof SecretKeySpec) {
			return;
		}
		if (key instanceof SdkmsKey) {
			final int actualKeySize = ((SdkmsKey) key).getKeySize();
			if (actualKeySize != expectedKeySize) {
				throw new InvalidKeyException(
						String.format("Key Size- Expected: %d , Actual: %d", expectedKeySize, actualKeySize));
			}
		} else {
			throw new InvalidKeyException("Unsupported Key type. Only SdkmsKey or TransientKey is supported");
		}

	}

}
