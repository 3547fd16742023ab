package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.service.SdkmsAPI;
import com.cysavik.sdkms.jce.provider.service.SdkmsDes;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class imports keys to perform desEncryption operation.
 */
public final class DESedeSecretKeyFactory extends SecretKeyFactorySpi {

    private static final Logger LOGGER = Logger.getLogger(DESedeSecretKeyFactory.class.getName());

    private static final SdkmsAPI sdkmsApi = new SdkmsAPI(LOGGER);

    public DESedeSecretKeyFactory() {
    }

    /**
     * Imports the raw keyMaterial specified in the key specification to sdkms.
     *
     * @param keySpec
     * @return {@code SecretKey} a secretKey derived from raw keyMaterial imported into sdkms.
     * @throws InvalidKeySpecException if invalid keyMaterial is provided.
     */
    @Override
    protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {
        byte[] material = null;
        // Holds for this call only, so a plain spec after a SecurityObjectKeySpec imports with no
        // operations list.
        List<KeyOperations> allowedKeyOperations = null;

        // Only the operations and inner spec are taken; any alias in the wrapper plays no part in
        // the import.
        if (keySpec instanceof SecurityObjectKeySpec) {
            allowedKeyOperations = ((SecurityObjectKeySpec) keySpec).getAllowedKeyOperations();
            keySpec = ((SecurityObjectKeySpec) keySpec).getKeySpec();
        }

        if (keySpec instanceof DESedeKeySpec) {
            material = ((DESedeKeySpec) keySpec).getKey();
        }
        if (keySpec instanceof SecretKeySpec) {
            // SecretKeySpec material is taken as it is, with no length check here.
            material = ((SecretKeySpec) keySpec).getEncoded();
        }
        // Any spec other than DESedeKeySpec or SecretKeySpec ends here.
        if (material == null) {
            throw new InvalidKeySpecException("Key material not found. Cannot import DES3 key.");
        }
        // Logged only when operations were supplied.
        if (allowedKeyOperations != null) {
            LOGGER.info("Allowed key operations are :" + allowedKeyOperations.toString());
        }
        // The size is always 168, whatever the length of the material.
        KeyObject keyObject = SdkmsDes.importKeyForDesedeOperation(168, allowedKeyOperations, material);
        return new SdkmsDESedeKey(keyObject.getKid(), keyObject.getKeySize(), keyObject.getTransientKey());
    }

    /**
     * Returns the specification of the given {@code key} material.
     *
     * @param key
     * @param keySpec
     * @return a specification of the given {@code key} material.
     * @throws InvalidKeySpecException
     */
    @Override
    protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {
        try {
            if (!DESedeKeySpec.class.isAssignableFrom(keySpec)) {
                throw new InvalidKeySpecException("Inappropriate key specification");
            }

            // DESedeKeySpec needs at least 24 bytes and uses the first 24. A shorter key throws
            // InvalidKeyException, which is mapped below.
            return new DESedeKeySpec(key.getEncoded());
        } catch (InvalidKeyException e) {
            throw new InvalidKeySpecException("Secret key has wrong size");
        }
    }

    /**
     * Translates a {@code SecretKey} input to a {@code SecretKey} of this secretKeyFactory.
     *
     * @param key
     * @return a secretKey of this {@code SecretKeyFactory}.
     * @throws InvalidKeyException
     */
    @Override
    protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {
        try {
            // The null check comes first so getAlgorithm is never called on null. Algorithm and
            // format match in any letter case.
            if (key == null || !key.getAlgorithm().equalsIgnoreCase("DESede")
                    || !key.getFormat().equalsIgnoreCase("RAW")) {
                throw new InvalidKeyException("Inappropriate key format/algorithm");
            }
            // Keys already made by this provider are returned as they are, with no second import.
            if (key instanceof SdkmsDESedeKey) {
                return key;
            }
            // Any other raw DESede key is imported again, which creates a new SDKMS key object.
            KeySpec keySpec = engineGetKeySpec(key, DESedeKeySpec.class);
            return engineGenerateSecret(keySpec);
        } catch (InvalidKeySpecException e) {
            // The null is returned only if raiseProviderException returns normally.
            sdkmsApi.raiseProviderException(e.getMessage(), e);
            return null;
        }
    }
}
