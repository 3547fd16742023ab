/*
 * Creates AES keys through SdkmsAes instead of generating them locally. The engineInit calls only
 * record state: the key size in bits, and, from a SecurityObjectParameterSpec, the allowed
 * operations and a transient flag. engineGenerateKey sends whatever was last recorded and wraps
 * the returned key id in an SdkmsAESKey.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.service.SdkmsAes;
import com.cysavik.sdkms.jce.provider.util.ProviderConstants;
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
 * Implementation of AES key generator.
 * 
 */
public final class AESKeyGenerator extends KeyGeneratorSpi {

	/**
	 * Kept in bits; stays 128 unless engineInit(int, SecureRandom) accepts another size.
	 */
	private int keySize;

	/**
	 * Stays null until a SecurityObjectParameterSpec is given, and is passed to SdkmsAes as it is.
	 */
	private List<KeyOperations> allowedKeyOperation;
	
	private boolean isTransientKey;

	private static final Logger LOGGER = Logger.getLogger(AESKeyGenerator.class.getName());

	public AESKeyGenerator() {
		// Key size is kept in bits, as set by engineInit
		this.keySize = 128;
		// Keys are transient by default; only a parameter spec can change this.
		isTransientKey=true;
	}

	
	@Override
	protected void engineInit(SecureRandom random) {
		// Not used
	}

	/**
	 * Method sets keysize of AES key.
	 */
	@Override
	protected void engineInit(int keysize, SecureRandom random) {
		// The size must be a whole number of bytes, and that byte count must appear in
		// AES_KEYSIZES; for example, 192 becomes 24, while 100 already fails the modulo check. The
		// random source is ignored.
		if (!(keysize % 8 == 0 && isKeySizeValid(keysize / 8))) {
			throw new InvalidParameterException(
					"sdkms-jce:Wrong key size: must be equal to 128, 192 or 256");
		}
		LOGGER.info("Initialized AESKeyGenerator for KeySize: " + keysize);
		keySize = keysize;
	}

    /**
     * Linear scan of the allowed byte lengths; returns false for any length not listed.
     */
    private boolean isKeySizeValid(int len) {
        for (int i = 0; i < ProviderConstants.AES_KEYSIZES.length; i++) {
            if (len == ProviderConstants.AES_KEYSIZES[i]) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Method generates AES key on SDKMS data-center.
	 */
	@Override
	protected SecretKey engineGenerateKey() {

		// Uses the size, operations and transient flag from the most recent init calls; none of
		// these is reset after generating a key.
		KeyObject keyObject=SdkmsAes.generateKeyForAesOperation(keySize,allowedKeyOperation,isTransientKey);
		// The size placed in the key is the requested keySize, not one read from the returned
		// object.
		return new SdkmsAESKey(keyObject.getKid(), keySize,keyObject.getTransientKey());
	

	}


	@Override
	protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) 
			throws InvalidAlgorithmParameterException {
		
		// Any other spec, including null, is rejected; the key size set by the other init is not
		// changed on this path.
		if (!(params instanceof SecurityObjectParameterSpec)) {
			LOGGER.info("instance is not type of SecurityObjectParameterSpec");
			throw new InvalidAlgorithmParameterException("instance is not type of SecurityObjectParameterSpec");
		}
		
		this.allowedKeyOperation=((SecurityObjectParameterSpec) params).getAllowedKeyOperations();
		this.isTransientKey=((SecurityObjectParameterSpec) params).getIsTransientKey();
	}
	
	
	

}
