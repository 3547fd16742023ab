/*
 * Every test class reaches the KMS and the provider through PROVIDER, whose initialization brings
 * both up. The helpers import raw bytes as KMS keys, run one-shot ciphers of this provider and
 * compute SunJCE ciphertexts to compare with.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.standin.KmsServer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.SecretKeySpec;

/**
 * Starts the stand-in KMS of stubs/ once, on CYSAVIK_API_ENDPOINT, and registers the provider as
 * an application does.
 */
final class KmsTestSupport {

	/**
	 * Set during class initialization; if start() throws, the class fails to initialize and every
	 * test that touches it fails.
	 */
	static final Provider PROVIDER = start();

	private static final SecureRandom RANDOM = new SecureRandom();

	private KmsTestSupport() {
	}

	private static Provider start() {
		try {
			// main reads CYSAVIK_API_ENDPOINT and CYSAVIK_API_KEY. A port already in use makes
			// HttpServer.create throw an IOException, which is rethrown here as
			// IllegalStateException.
			KmsServer.main(new String[0]);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		// The provider is registered only after the server listens. getProvider gives null if the
		// provider's name is not SDKMS.
		Security.addProvider(new SdkmsJceProvider());
		return Security.getProvider("SDKMS");
	}

	static byte[] random(int length) {
		byte[] bytes = new byte[length];
		RANDOM.nextBytes(bytes);
		return bytes;
	}

	static SecretKey importKey(String algorithm, byte[] material) throws GeneralSecurityException {
		// Imports exactly the given bytes, so tests can compare with SunJCE on the same material.
		// The algorithm must be a key name such as AES, not a transformation name like AES_128.
		return SecretKeyFactory.getInstance(algorithm, PROVIDER).generateSecret(new SecretKeySpec(material, algorithm));
	}

	/**
	 * Runs one whole operation with a cipher of this provider.
	 */
	static byte[] crypt(String transformation, int opmode, Key key, AlgorithmParameterSpec params, byte[] input)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
		cipher.init(opmode, key, params);
		return cipher.doFinal(input);
	}

	/**
	 * Encrypts with SunJCE, for the same material, to compare with.
	 */
	static byte[] sunJce(String transformation, byte[] material, AlgorithmParameterSpec params, byte[] input)
			throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(transformation, "SunJCE");
		// The key algorithm is the transformation's first part, e.g. "AES/CBC/PKCS5Padding" gives
		// "AES", so SunJCE names must be passed here, not this provider's AES_128 style.
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(material, transformation.split("/")[0]), params);
		return cipher.doFinal(input);
	}
}
