/*
 * Splits encryption and decryption over an update, an update into an array and a doFinal. It
 * compares the joined ciphertext with SunJCE's one-shot result and decrypts it back.
 * assertInPartsAsSunJce drives both directions through inParts with one key and IV.
 */
package com.cysavik.sdkms.jce.provider;

import static com.cysavik.sdkms.jce.provider.KmsTestSupport.PROVIDER;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.importKey;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.random;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.sunJce;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

/**
 * CBC/PKCS5Padding in several parts, the KMS holding the state between them.
 */
public class MultiPartTest {

	/**
	 * Feeds the input in parts of partLength bytes, the second through the update that writes
	 * into an array.
	 */
	private static byte[] inParts(Cipher cipher, int opmode, Key key, AlgorithmParameterSpec iv, byte[] input,
			int partLength) throws Exception {
		// Re-initializing starts a new operation and drops anything from earlier calls on this
		// cipher.
		cipher.init(opmode, key, iv);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(cipher.update(input, 0, partLength));
		// partLength plus one block is enough, since one update returns at most the bytes held
		// from earlier, never more than a block, plus the new part.
		byte[] buffer = new byte[partLength + cipher.getBlockSize()];
		output.write(buffer, 0, cipher.update(input, partLength, partLength, buffer, 0));
		// The rest, input.length - 2 * partLength, must not be negative, so the input needs at
		// least two parts.
		output.write(cipher.doFinal(input, 2 * partLength, input.length - 2 * partLength));
		return output.toByteArray();
	}

	/**
	 * Encrypts in parts, the first update already giving a block of output, compares the whole
	 * with SunJCE's, and decrypts it again in parts.
	 */
	private static void assertInPartsAsSunJce(String transformation, String sunJceTransformation, int keyLength,
			int plainLength, int partLength, int decryptPartLength) throws Exception {
		byte[] material = random(keyLength);
		// The key algorithm comes from the SunJCE name, since "AES_128" names no key type.
		Key key = importKey(sunJceTransformation.split("/")[0], material);
		Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
		// The IV is one block: 16 bytes for AES, 8 for DES.
		IvParameterSpec iv = new IvParameterSpec(random(cipher.getBlockSize()));
		byte[] plain = random(plainLength);

		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		// 20 bytes of AES plaintext must already give one 16-byte block. This operation is then
		// dropped, since inParts re-initializes the cipher.
		assertEquals(cipher.getBlockSize(), cipher.update(plain, 0, partLength).length);
		byte[] encrypted = inParts(cipher, Cipher.ENCRYPT_MODE, key, iv, plain, partLength);

		assertArrayEquals(sunJce(sunJceTransformation, material, iv, plain), encrypted);
		assertArrayEquals(plain, inParts(cipher, Cipher.DECRYPT_MODE, key, iv, encrypted, decryptPartLength));
	}

	@Test
	public void aesCbcPkcs5GivesOutputAsItGoes() throws Exception {
		// For encryption, the first part of 20 gives 16. The second gives 16: 24 held bytes make
		// one block, and 8 are kept. doFinal on the last 30 gives 48, 80 in all, the PKCS5 length
		// for 70 bytes. Decryption reads 24, 24, then 32.
		assertInPartsAsSunJce("AES_128/CBC/PKCS5Padding", "AES/CBC/PKCS5Padding", 16, 70, 20, 24);
	}

	@Test
	public void desCbcPkcs5WorksInParts() throws Exception {
		// Parts of 10 give 8 and 8, and doFinal on the last 10 gives 16, 32 in all for 30 bytes.
		// Decryption reads 12, 12, then 8.
		assertInPartsAsSunJce("DES/CBC/PKCS5Padding", "DES/CBC/PKCS5Padding", 8, 30, 10, 12);
	}
}
