/*
 * Wraps KMS keys with AES and DES keys through this provider's Cipher and unwraps them into new
 * security objects. Each unwrapped key is shown to hold the original material: by decrypting what
 * the original encrypted or, for DESede, by wrapping it again.
 */
package com.cysavik.sdkms.jce.provider;

import static com.cysavik.sdkms.jce.provider.KmsTestSupport.PROVIDER;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.crypt;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.importKey;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.random;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

/**
 * Keys wrapped by an AES or DES key and unwrapped into new KMS keys.
 */
public class WrapTest {

	/**
	 * Wraps, then unwraps with the same key and parameters on one cipher. The unwrapped key must
	 * keep the algorithm but get a new kid, as KmsServer's unwrapkey always creates a new object.
	 */
	private static Key wrapAndUnwrap(String transformation, Key wrappingKey, AlgorithmParameterSpec params,
			SecretKey key) throws Exception {
		Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
		cipher.init(Cipher.WRAP_MODE, wrappingKey, params);
		byte[] wrapped = cipher.wrap(key);

		// The cipher must be initialized again, since it was left in WRAP_MODE.
		cipher.init(Cipher.UNWRAP_MODE, wrappingKey, params);
		Key unwrapped = cipher.unwrap(wrapped, key.getAlgorithm(), Cipher.SECRET_KEY);
		assertEquals(key.getAlgorithm(), unwrapped.getAlgorithm());
		assertNotEquals(((SdkmsKey) key).getKeyId(), ((SdkmsKey) unwrapped).getKeyId());
		return unwrapped;
	}

	@Test
	public void unwrappedKeysDecryptWhatTheOriginalsEncrypted() throws Exception {
		SecretKey aesWrappingKey = importKey("AES", random(16));
		SecretKey desWrappingKey = importKey("DES", random(8));
		byte[] plain = random(32);

		SecretKey aesKey = KeyGenerator.getInstance("AES", PROVIDER).generateKey();
		IvParameterSpec aesIv = new IvParameterSpec(random(16));
		// 32 bytes are two whole AES blocks, as NoPadding needs.
		byte[] aesEncrypted = crypt("AES_128/CBC/NoPadding", Cipher.ENCRYPT_MODE, aesKey, aesIv, plain);
		// The wrapping reuses aesIv; what matters is only that the unwrapped key decrypts
		// aesEncrypted.
		Key aesUnwrapped = wrapAndUnwrap("AES_128/CBC/PKCS5Padding", aesWrappingKey, aesIv, aesKey);
		assertArrayEquals(plain, crypt("AES_128/CBC/NoPadding", Cipher.DECRYPT_MODE, aesUnwrapped, aesIv, aesEncrypted));

		SecretKey desKey = KeyGenerator.getInstance("DES", PROVIDER).generateKey();
		byte[] desEncrypted = crypt("DES", Cipher.ENCRYPT_MODE, desKey, null, plain);
		// The DES key is wrapped twice, once by AES in CTR mode and once by DES, and both
		// unwrapped copies must decrypt the original's ciphertext.
		for (Key desUnwrapped : new Key[] {
				wrapAndUnwrap("AES_128/CTR/PKCS5Padding", aesWrappingKey, aesIv, desKey),
				wrapAndUnwrap("DES", desWrappingKey, null, desKey) }) {
			assertArrayEquals(plain, crypt("DES", Cipher.DECRYPT_MODE, desUnwrapped, null, desEncrypted));
		}

		// No cipher here takes a DESede key, so the unwrapped key is shown to hold the same
		// material by wrapping it again.
		SecretKey desedeKey = KeyGenerator.getInstance("DESede", PROVIDER).generateKey();
		// DES in ECB takes no IV, so it is deterministic: the same material under the same
		// wrapping key gives the same wrapped bytes, and equal outputs show equal material.
		SecretKey desedeUnwrapped = (SecretKey) wrapAndUnwrap("DES", desWrappingKey, null, desedeKey);
		Cipher cipher = Cipher.getInstance("DES", PROVIDER);
		cipher.init(Cipher.WRAP_MODE, desWrappingKey);
		byte[] wrapped = cipher.wrap(desedeKey);
		assertArrayEquals(wrapped, cipher.wrap(desedeUnwrapped));
	}
}
