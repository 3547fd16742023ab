/*
 * Generates Triple-DES keys through SdkmsDes and wraps each result as an SdkmsDESedeKey that
 * carries the returned key id, size and transient flag. The init overloads only store settings in
 * fields. engineGenerateKey then reads the key size, the allowed operations and the transient flag
 * at call time. Init calls must therefore come before generation to take effect.
 */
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
public final class DESedeKeyGenerator extends KeyGeneratorSpi {

    /**
     * Stays 0 until engineInit(int, SecureRandom) accepts 168, and is passed as-is to SdkmsDes.
     */
    private int keySize;

    private static final Logger LOGGER = Logger.getLogger(DESedeKeyGenerator.class.getName());
    /**
     * Null until a SecurityObjectParameterSpec supplies a list.
     */
    private List<KeyOperations> allowedKeyOperation;
    /**
     * Keys are transient unless a SecurityObjectParameterSpec sets false.
     */
    private boolean isTransientKey = true;

    private static final SdkmsAPI sdkmsApi = new SdkmsAPI(LOGGER);

    public DESedeKeyGenerator() {
    }

    /**
     * Generates a key.
     */
    @Override
    protected SecretKey engineGenerateKey() {
        KeyObject keyObject = SdkmsDes.generateKeyForDesedeOperation(keySize, allowedKeyOperation, isTransientKey);
        return new SdkmsDESedeKey(keyObject.getKid(), keyObject.getKeySize(), keyObject.getTransientKey());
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
     */
    @Override
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException {
        // Any other spec, including null, leaves both fields unchanged. A later spec overwrites
        // what an earlier one set.
        if (params instanceof SecurityObjectParameterSpec) {
            allowedKeyOperation = ((SecurityObjectParameterSpec) params).getAllowedKeyOperations();
            isTransientKey = ((SecurityObjectParameterSpec) params).getIsTransientKey();
        }
    }

    /**
     * Initializes the {@code keysize}
     *
     * @param keysize
     * @param random
     */
    @Override
    protected void engineInit(int keysize, SecureRandom random) {
        // 168 is the only size accepted; for example, 112 throws here and keeps the previous size.
        if (keysize != 168) {
            throw new InvalidParameterException("Wrong key size: must be equal to 168");
        }
        this.keySize = keysize;
        // The random source is ignored, since the one-argument init does nothing.
        engineInit(random);
    }

}
