package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.service.SdkmsAPI;
import com.cysavik.sdkms.jce.provider.service.SdkmsAes;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.List;
import java.util.logging.Logger;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.SecretKeySpec;

/**
 * SDKMS secret key factory implementation; supports SecretKeySpec and SecurityObjectKeySpec
 * 
 */
public class AESSecretKeyFactory extends SecretKeyFactorySpi {

	private static final Logger LOGGER = Logger.getLogger(AESSecretKeyFactory.class.getName());

	private static final SdkmsAPI sdkmsApi = new SdkmsAPI(LOGGER);

	private static final String ALGO_PATTERN="(?i)AES|AES_128|AES_192|AES_256";
	
	private static final String ERROR_MESSAGE="Invalid algorithm is provided. Supported algorithms are AES, AES_128, AES_192, AES_256";
	
	
	

	/**
	 * Returns a SecretKey object generated from SecretKeySpec or SecurityObjectKeySpec
	 * 
	 * @throws InvalidKeySpecException
	 */
	@Override
	protected SecretKey engineGenerateSecret(KeySpec keySpec) throws InvalidKeySpecException {

		KeySpec wrappedKeySpec = keySpec;
		List<KeyOperations> allowedKeyOperations = null;
		String alias = null;

		// A SecurityObjectKeySpec wraps the actual spec. The key material is always read from the
		// inner SecretKeySpec after unwrapping.
		if (!(keySpec instanceof SecretKeySpec || keySpec instanceof SecurityObjectKeySpec)) {
			throw new InvalidKeySpecException(
					"Unsupported key spec. Supported KeySpec are SecretKeySpec and SecurityObjectKeySpec");
		}

		if (wrappedKeySpec instanceof SecurityObjectKeySpec) {
			// These values hold for this call only, so a later call on the same factory with a plain
			// SecretKeySpec imports with no operations list and no alias.
			allowedKeyOperations = ((SecurityObjectKeySpec) wrappedKeySpec).getAllowedKeyOperations();
			alias = ((SecurityObjectKeySpec) wrappedKeySpec).getAlias();
			wrappedKeySpec = ((SecurityObjectKeySpec) wrappedKeySpec).getKeySpec();
		}

		final byte[] material = ((SecretKeySpec) wrappedKeySpec).getEncoded();
		if (material != null) {
			final String algorithm = ((SecretKeySpec) wrappedKeySpec).getAlgorithm();
			LOGGER.info("AES key algorithm: " + algorithm);

			// The size sent on import is derived from the material length, but the returned key
			// takes its size from the object the import created.
			final int keySize = extractKeySize(material);
			final KeyObject keyObject = SdkmsAes.importAESKey(material, keySize, allowedKeyOperations, alias);
			return new SdkmsAESKey(keyObject.getKid(), keyObject.getKeySize(),keyObject.getTransientKey());
		}

		throw new InvalidKeySpecException("Key material not provided");
	}

	/**
	 * Returns a SecretKeySpec class from SecretKey
	 * 
	 * @throws InvalidKeySpecException if keySpec is not SecretKeySpec.
	 */
	@Override
	protected KeySpec engineGetKeySpec(SecretKey key, Class<?> keySpec) throws InvalidKeySpecException {

		// Any keySpec class that a SecretKeySpec can be assigned to is served, and it is built
		// from the key's encoded bytes and algorithm name.
		if (SecretKeySpec.class.isAssignableFrom(keySpec)) {
			return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
		}

		throw new InvalidKeySpecException("Inappropriate key specification");
	}

	/**
	 * Returns converted key
	 * 
	 * @throws InvalidKeyException if algorithm is not supported by this provider.
	 */
	@Override
	protected SecretKey engineTranslateKey(SecretKey key) throws InvalidKeyException {

		try {
			// The match is case-insensitive and must cover the whole algorithm name. "aes_192"
			// passes, while "AES/CBC" does not.
			if (key == null || !key.getAlgorithm().matches(ALGO_PATTERN)) {
				throw new InvalidKeyException(ERROR_MESSAGE );
			}

			// A key that is already an SdkmsAESKey is returned as is. Any other key is re-imported
			// from its encoded bytes.
			if (key instanceof SdkmsAESKey) {
				return key;
			}

			final KeySpec keySpec = this.engineGetKeySpec(key, SecretKeySpec.class);
			return this.engineGenerateSecret(keySpec);
		} catch (InvalidKeySpecException e) {			
			// Spec errors from the round trip are raised through the API helper as a provider
			// exception rather than as InvalidKeyException.
			sdkmsApi.raiseProviderException(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Extract KeySize from encoded key material
	 * @param keyMaterial
	 * @return KeySize
	 */
	private int extractKeySize(byte[] keyMaterial) {
		// The length is in bytes and is converted to bits, so 16 bytes gives 128 and 32 bytes
		// gives 256.
		return keyMaterial.length * Byte.SIZE;
	}

}
