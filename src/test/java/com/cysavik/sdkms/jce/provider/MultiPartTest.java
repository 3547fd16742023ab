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
		cipher.init(opmode, key, iv);
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		output.write(cipher.update(input, 0, partLength));
		byte[] buffer = new byte[partLength + cipher.getBlockSize()];
		output.write(buffer, 0, cipher.update(input, partLength, partLength, buffer, 0));
		output.write(cipher.doFinal(input, 2 * partLength, input.length - 2 * partLength));
		return output.toByteArray();
	}

	@Test
	public void aesCbcPkcs5GivesOutputAsItGoes() throws Exception {
		byte[] material = random(16);
		Key key = importKey("AES", material);
		IvParameterSpec iv = new IvParameterSpec(random(16));
		byte[] plain = random(70);
		Cipher cipher = Cipher.getInstance("AES_128/CBC/PKCS5Padding", PROVIDER);

		cipher.init(Cipher.ENCRYPT_MODE, key, iv);
		assertEquals(16, cipher.update(plain, 0, 20).length);
		byte[] encrypted = inParts(cipher, Cipher.ENCRYPT_MODE, key, iv, plain, 20);

		assertArrayEquals(sunJce("AES/CBC/PKCS5Padding", material, iv, plain), encrypted);
		assertArrayEquals(plain, inParts(cipher, Cipher.DECRYPT_MODE, key, iv, encrypted, 24));
	}

	@Test
	public void desCbcPkcs5WorksInParts() throws Exception {
		byte[] material = random(8);
		Key key = importKey("DES", material);
		IvParameterSpec iv = new IvParameterSpec(random(8));
		byte[] plain = random(30);
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding", PROVIDER);

		byte[] encrypted = inParts(cipher, Cipher.ENCRYPT_MODE, key, iv, plain, 10);

		assertArrayEquals(sunJce("DES/CBC/PKCS5Padding", material, iv, plain), encrypted);
		assertArrayEquals(plain, inParts(cipher, Cipher.DECRYPT_MODE, key, iv, encrypted, 12));
	}
}
