/*
 * Each test turns random raw material into a provider key with importKey and keeps the raw bytes,
 * so SunJCE can compute the expected output with the same key. Beyond matching output, the tests
 * cover key-size checks at init, refused lengths and padding, GCM tags, AAD and IV reuse, and the
 * random IVs in default parameters.
 */
package com.cysavik.sdkms.jce.provider;

import static com.cysavik.sdkms.jce.provider.KmsTestSupport.PROVIDER;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.crypt;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.importKey;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.random;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.sunJce;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.ProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;

/**
 * Single-part AES and DES ciphers, compared with SunJCE on the same material and IV.
 */
public class CipherTest {

	/**
	 * Encrypts with the provider as a user does, with update and doFinal, checks it against
	 * SunJCE, and decrypts it again.
	 */
	private static void assertSameAsSunJce(String transformation, String sunJceTransformation, byte[] material,
			AlgorithmParameterSpec params, byte[] plain) throws Exception {
		// The key algorithm is the first part of the SunJCE transformation: "AES/ECB/PKCS5Padding"
		// gives "AES", and "DES/ECB/NoPadding" gives "DES".
		SecretKey key = importKey(sunJceTransformation.split("/")[0], material);
		Cipher cipher = Cipher.getInstance(transformation, PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key, params);
		// The ciphers compared here return nothing from update, even in CFB and CTR; all output
		// comes from doFinal.
		assertNull(cipher.update(plain, 0, 5));
		// doFinal gets the rest of the input and must still include the five buffered bytes: 37
		// bytes split as 5 + 32.
		byte[] encrypted = cipher.doFinal(plain, 5, plain.length - 5);

		assertArrayEquals(transformation, sunJce(sunJceTransformation, material, params, plain), encrypted);
		// Decrypting the provider's output with the same key and parameters must give the plain
		// bytes back.
		assertArrayEquals(transformation, plain, crypt(transformation, Cipher.DECRYPT_MODE, key, params, encrypted));
	}

	@Test
	public void aesEncryptsAsSunJceAndDecryptsAgain() throws Exception {
		for (int size : new int[] { 128, 192, 256 }) {
			// Bits to bytes: 128 gives 16, 192 gives 24 and 256 gives 32.
			byte[] material = random(size / 8);
			IvParameterSpec iv = new IvParameterSpec(random(16));
			String aes = "AES_" + size;
			// 37 bytes plus 11 padding bytes give 48 bytes of ciphertext.
			assertSameAsSunJce(aes + "/ECB/PKCS5Padding", "AES/ECB/PKCS5Padding", material, null, random(37));
			// NoPadding needs whole blocks: 48 is 3 blocks of 16.
			assertSameAsSunJce(aes + "/CBC/NoPadding", "AES/CBC/NoPadding", material, iv, random(48));
			// The provider's CFB and CTR ciphers are matched with SunJCE NoPadding, so 37 bytes of
			// input give 37 bytes of output.
			assertSameAsSunJce(aes + "/CFB/PKCS5Padding", "AES/CFB/NoPadding", material, iv, random(37));
			assertSameAsSunJce(aes + "/CTR/PKCS5Padding", "AES/CTR/NoPadding", material, iv, random(37));
		}
	}

	@Test
	public void aesCipherRefusesAKeyOfAnotherSize() throws Exception {
		SecretKey key = importKey("AES", random(32));

		// A 32-byte (256-bit) key is refused by an AES_128 cipher already at init.
		assertThrows(InvalidKeyException.class,
				() -> Cipher.getInstance("AES_128/CBC/NoPadding", PROVIDER).init(Cipher.ENCRYPT_MODE, key));
	}

	@Test
	public void clientSidePaddingRefusesBadInput() throws Exception {
		byte[] material = random(16);
		SecretKey key = importKey("AES", material);
		IvParameterSpec iv = new IvParameterSpec(random(16));

		// NoPadding refuses 15 bytes, because 15 % 16 = 15.
		assertThrows(ProviderException.class,
				() -> crypt("AES_128/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv, random(15)));
		// Raw encryption of 16 zero bytes decrypts back to zeros, so the last byte gives a count
		// of 0, which fails count >= 1 and throws.
		byte[] badlyPadded = sunJce("AES/ECB/NoPadding", material, null, new byte[16]);
		assertThrows(ProviderException.class,
				() -> crypt("AES_128/ECB/PKCS5Padding", Cipher.DECRYPT_MODE, key, null, badlyPadded));
	}

	@Test
	public void aesGcmAuthenticatesAadAndRefusesAReusedIv() throws Exception {
		byte[] material = random(32);
		SecretKey key = importKey("AES", material);
		// A 96-bit tag and a 12-byte IV.
		GCMParameterSpec spec = new GCMParameterSpec(96, random(12));
		byte[] aad = random(20);
		byte[] plain = random(50);

		Cipher cipher = Cipher.getInstance("AES_256/GCM/PKCS5Padding", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, key, spec);
		cipher.updateAAD(aad);
		// sealed holds 50 bytes of ciphertext followed by a 12-byte tag, 62 bytes in all.
		byte[] sealed = cipher.doFinal(plain);

		Cipher sunJce = Cipher.getInstance("AES/GCM/NoPadding", "SunJCE");
		sunJce.init(Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(material, "AES"), spec);
		sunJce.updateAAD(aad);
		assertArrayEquals(sunJce.doFinal(plain), sealed);

		// The cipher refuses to encrypt again with the key and IV it has just used.
		assertThrows(InvalidAlgorithmParameterException.class, () -> cipher.init(Cipher.ENCRYPT_MODE, key, spec));

		cipher.init(Cipher.DECRYPT_MODE, key, spec);
		cipher.updateAAD(aad);
		assertArrayEquals(plain, cipher.doFinal(sealed));

		// Changing one bit of the tag makes the KMS reject the decryption, which SdkmsAPI turns
		// into a ProviderException.
		sealed[sealed.length - 1] ^= 1;
		cipher.init(Cipher.DECRYPT_MODE, key, spec);
		cipher.updateAAD(aad);
		assertThrows(ProviderException.class, () -> cipher.doFinal(sealed));

		// AAD is optional, and AAD alone gives just the tag
		GCMParameterSpec other = new GCMParameterSpec(128, random(12));
		// Without AAD and with a 128-bit tag, the output is 50 + 16 = 66 bytes.
		byte[] withoutAad = crypt("AES_256/GCM/PKCS5Padding", Cipher.ENCRYPT_MODE, key, other, plain);
		assertArrayEquals(sunJce("AES/GCM/NoPadding", material, other, plain), withoutAad);
		assertArrayEquals(plain, crypt("AES_256/GCM/PKCS5Padding", Cipher.DECRYPT_MODE, key, other, withoutAad));
		GCMParameterSpec aadOnly = new GCMParameterSpec(96, random(12));
		// No plain bytes are given, so the result is only the 12-byte tag for 96 bits.
		cipher.init(Cipher.ENCRYPT_MODE, key, aadOnly);
		cipher.updateAAD(aad);
		sunJce.init(Cipher.ENCRYPT_MODE, new javax.crypto.spec.SecretKeySpec(material, "AES"), aadOnly);
		sunJce.updateAAD(aad);
		assertArrayEquals(sunJce.doFinal(), cipher.doFinal());
	}

	@Test
	public void emptyPlaintextGivesAWholePaddingBlock() throws Exception {
		byte[] material = random(16);
		Cipher cipher = Cipher.getInstance("AES_128/ECB/PKCS5Padding", PROVIDER);
		cipher.init(Cipher.ENCRYPT_MODE, importKey("AES", material));
		byte[] output = new byte[16];

		// With no input, PKCS5 adds a whole block of sixteen 16s, which encrypts to exactly the
		// 16-byte output buffer.
		assertEquals(16, cipher.doFinal(output, 0));
		assertArrayEquals(sunJce("AES/ECB/PKCS5Padding", material, null, new byte[0]), output);
	}

	@Test
	public void desEncryptsAsSunJceAndDecryptsAgain() throws Exception {
		// DES uses an 8-byte key and an 8-byte IV.
		byte[] material = random(8);
		IvParameterSpec iv = new IvParameterSpec(random(8));
		// 21 bytes plus 3 padding bytes give 24; the two NoPadding cases use 24 bytes, which is 3
		// blocks of 8.
		assertSameAsSunJce("DES", "DES/ECB/PKCS5Padding", material, null, random(21));
		assertSameAsSunJce("DES/ECB/NoPadding", "DES/ECB/NoPadding", material, null, random(24));
		assertSameAsSunJce("DES/CBC/NoPadding", "DES/CBC/NoPadding", material, iv, random(24));
	}

	@Test
	public void defaultParametersHoldARandomIvThatInitsTheCipher() throws Exception {
		SecretKey aesKey = importKey("AES", random(16));
		Cipher cbc = Cipher.getInstance("AES_128/CBC/NoPadding", PROVIDER);
		// getParameters before init gives parameters holding a random IV; init with them must
		// adopt that IV.
		AlgorithmParameters params = cbc.getParameters();
		cbc.init(Cipher.ENCRYPT_MODE, aesKey, params);
		assertArrayEquals(params.getParameterSpec(IvParameterSpec.class).getIV(), cbc.getIV());
		assertEquals(16, cbc.getIV().length);
		// With NoPadding, 32 bytes of input give 32 bytes of output.
		assertEquals(32, cbc.doFinal(random(32)).length);

		Cipher gcm = Cipher.getInstance("AES_128/GCM/PKCS5Padding", PROVIDER);
		gcm.init(Cipher.ENCRYPT_MODE, aesKey, gcm.getParameters());
		// The default GCM IV has 12 bytes, as in ProviderConstants.GCM_IV_LEN.
		assertEquals(12, gcm.getIV().length);

		Cipher des = Cipher.getInstance("DES/CBC/NoPadding", PROVIDER);
		des.init(Cipher.ENCRYPT_MODE, importKey("DES", random(8)), des.getParameters());
		assertEquals(8, des.getIV().length);
		// The bare "DES" cipher has no IV, so getParameters returns null.
		assertNull(Cipher.getInstance("DES", PROVIDER).getParameters());
	}
}
