package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.service.SdkmsAPI;
import com.cysavik.sdkms.jce.provider.service.SdkmsDes;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;
import java.util.logging.Logger;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * This class generates keys for desEncryption operation.
 */
public final class DESKeyGenerator extends KeyGeneratorSpi {

    /**
     * Stays 0 unless engineInit(int, SecureRandom) is called; the value is passed unchanged to
     * SdkmsDes.
     */
    private int keySize;

    private static final Logger LOGGER = Logger.getLogger(DESKeyGenerator.class.getName());

    private static final SdkmsAPI sdkmsApi = new SdkmsAPI(LOGGER);

    /**
     * Null until a SecurityObjectParameterSpec supplies it.
     */
    private List<KeyOperations> allowedKeyOperation;

    /**
     * Keys are transient unless a SecurityObjectParameterSpec says otherwise.
     */
    private boolean isTransientKey = true;

    public DESKeyGenerator() {
    }

    /**
     * Generates a key.
     */
    @Override
    protected SecretKey engineGenerateKey() {
        // The key is generated in SDKMS. The returned key is built only from the key id, size and
        // transient flag.
        KeyObject keyObject = SdkmsDes.generateKeyForDesOperation(keySize, allowedKeyOperation, isTransientKey);
        return new SdkmsDESKey(keyObject.getKid(), keyObject.getKeySize(), keyObject.getTransientKey());
    }

    /**
     * Does nothing.
     */
    @Override
    protected void engineInit(SecureRandom random) {
    }

    /**
     * Reads the allowed key operations and the transient flag from a {@code SecurityObjectParameterSpec};
     * any other parameter spec is ignored.
     *
     * @param params
     * @param random
     * @throws InvalidAlgorithmParameterException
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Other parameter specs leave the earlier operations and transient flag unchanged.
        if (!(params instanceof SecurityObjectParameterSpec)) return;

        allowedKeyOperation = ((SecurityObjectParameterSpec) params).getAllowedKeyOperations();
        isTransientKey = ((SecurityObjectParameterSpec) params).getIsTransientKey();
    }

    /**
     * Initializes the {@code keysize}
     *
     * @param keysize
     * @param random
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        // Only 56 is accepted, the effective DES key length in bits. 64 and every other value are
        // rejected.
        if (keysize != 56) {
            throw new InvalidParameterException("Wrong key size: must be equal to 56");
        }

        this.keySize = keysize;
    }

}
