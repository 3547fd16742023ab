/*
 * Checks key generation and import through the provider against a running KMS. Each test gets keys
 * from a KeyGenerator or SecretKeyFactory of PROVIDER. It then encrypts, decrypts or wraps with
 * them through crypt and Cipher. It compares the results with SunJCE on the same raw material, or
 * with what the KMS reports through SdkmsKeyService. All test classes share one KMS process
 * started by KmsTestSupport, so security object names must stay unique across the whole run, not
 * just within one test.
 */
package com.cysavik.sdkms.jce.provider;

import static com.cysavik.sdkms.jce.provider.KmsTestSupport.PROVIDER;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.crypt;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.importKey;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.random;
import static com.cysavik.sdkms.jce.provider.KmsTestSupport.sunJce;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.InvalidParameterException;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

/**
 * Generating and importing keys in the KMS.
 */
public class KeyTest {

	@Test
	public void generatesAesKeysOfTheAllowedSizesOnly() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES", PROVIDER);
		// The same generator is re-initialized for each size. Each key is checked twice: on the
		// local object and on the security object the KMS returns for its key id, so both sides
		// must agree on the bit count.
		for (int size : new int[] { 128, 192, 256 }) {
			generator.init(size);
			SdkmsAESKey key = (SdkmsAESKey) generator.generateKey();
			assertEquals(size, key.getKeySize());
			assertEquals(size, SdkmsKeyService.getKeyObject(key.getKeyId()).getKeySize());
		}
		// 64 is not an AES size, and init itself must throw, before any key is asked for.
		assertThrows(InvalidParameterException.class, () -> generator.init(64));
	}

	@Test
	public void kmsEnforcesTheOperationsAndTransientFlagOfTheParameterSpec() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("AES", PROVIDER);
		// Only ENCRYPT is listed and the transient flag is false; the assertions below check that
		// the KMS enforces the list and keeps the flag.
		generator.init(new SecurityObjectParameterSpec(Collections.singletonList(KeyOperations.ENCRYPT), false));
		SdkmsKey key = (SdkmsKey) generator.generateKey();
		// 16 bytes, one AES block, as CBC needs; the same IV serves both directions.
		IvParameterSpec iv = new IvParameterSpec(random(16));

		// 32 bytes are two AES blocks, since NoPadding takes only whole blocks.
		byte[] encrypted = crypt("AES_128/CBC/NoPadding", Cipher.ENCRYPT_MODE, key, iv, random(32));

		// The KMS refuses decryption because DECRYPT is not in the key's list, and the refusal
		// must reach the caller as a ProviderException.
		ProviderException refused = assertThrows(ProviderException.class,
				() -> crypt("AES_128/CBC/NoPadding", Cipher.DECRYPT_MODE, key, iv, encrypted));
		// The expected text is part of the message KmsServer's use() sends with its 403 refusal,
		// "Operation DECRYPT is not allowed for key ...", so the provider must pass the KMS
		// message on.
		assertTrue(refused.getMessage(), refused.getMessage().contains("DECRYPT is not allowed"));
		assertFalse(SdkmsKeyService.getKeyObject(key.getKeyId()).getTransientKey());
	}

	@Test
	public void importedAesKeyEncryptsAsSunJceWithTheSameMaterial() throws Exception {
		// 24 bytes give a 192-bit AES key, matching the AES_192 transformations below.
		byte[] material = random(24);
		byte[] plain = random(40);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", PROVIDER);

		// The name holds the hash of random material, so it differs between tests against the same
		// KMS; a reused name would be refused with 409.
		SecretKey imported = factory.generateSecret(new SecurityObjectKeySpec(new SecretKeySpec(material, "AES"),
				Arrays.asList(KeyOperations.ENCRYPT, KeyOperations.DECRYPT), "aes-import-" + Arrays.hashCode(material)));
		// translateKey imports a plain SecretKeySpec, with neither an operation list nor a name.
		SecretKey translated = factory.translateKey(new SecretKeySpec(material, "AES"));

		assertEquals(192, ((SdkmsKey) imported).getKeySize());
		// A key that already belongs to this provider must come back as the same object, not be
		// imported again.
		assertSame(translated, factory.translateKey(translated));
		// ECB takes no IV, so null is passed; 40 bytes pad to 48.
		byte[] expected = sunJce("AES/ECB/PKCS5Padding", material, null, plain);
		// Both keys must give exactly SunJCE's ciphertext, which shows the KMS holds exactly the
		// imported bytes.
		assertArrayEquals(expected, crypt("AES_192/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, imported, null, plain));
		assertArrayEquals(expected, crypt("AES_192/ECB/PKCS5Padding", Cipher.ENCRYPT_MODE, translated, null, plain));
	}

	@Test
	public void kmsRefusesASecondKeyUnderATakenAlias() throws Exception {
		SecretKeyFactory factory = SecretKeyFactory.getInstance("AES", PROVIDER);
		// The nanoTime suffix keeps the alias unused in this JVM's KMS, so the first import
		// succeeds.
		SecurityObjectKeySpec spec = new SecurityObjectKeySpec(new SecretKeySpec(random(16), "AES"), null,
				"alias-" + System.nanoTime());
		factory.generateSecret(spec);

		// The same spec carries the now taken name, which KmsServer's create() refuses with 409;
		// this surfaces as ProviderException.
		assertThrows(ProviderException.class, () -> factory.generateSecret(spec));
	}

	@Test
	public void generatesAndImportsDesKeys() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("DES", PROVIDER);
		// 56 is expected without init, matching the 56 bits KmsServer records for every DES
		// object, although its material is 8 bytes.
		assertEquals(56, ((SdkmsDESKey) generator.generateKey()).getKeySize());
		generator.init(56);
		assertEquals(56, ((SdkmsDESKey) generator.generateKey()).getKeySize());
		// 64, the material's length in bits, is still refused as a key size.
		assertThrows(InvalidParameterException.class, () -> generator.init(64));

		byte[] material = random(8);
		byte[] plain = random(20);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DES", PROVIDER);
		// The same 8 bytes are imported three times: by SecurityObjectKeySpec with ENCRYPT only,
		// by DESKeySpec and by translateKey.
		SecretKey encryptOnly = factory.generateSecret(new SecurityObjectKeySpec(new SecretKeySpec(material, "DES"),
				Collections.singletonList(KeyOperations.ENCRYPT), "des-" + System.nanoTime()));
		SecretKey fromDesKeySpec = factory.generateSecret(new DESKeySpec(material));
		SecretKey translated = factory.translateKey(new SecretKeySpec(material, "DES"));

		byte[] expected = sunJce("DES/ECB/PKCS5Padding", material, null, plain);
		// Plain "DES" must act as DES/ECB/PKCS5Padding, since it is compared with SunJCE's output
		// for that transformation; 20 bytes pad to 24.
		assertArrayEquals(expected, crypt("DES", Cipher.ENCRYPT_MODE, fromDesKeySpec, null, plain));
		assertArrayEquals(expected, crypt("DES", Cipher.ENCRYPT_MODE, translated, null, plain));
		assertArrayEquals(expected, crypt("DES", Cipher.ENCRYPT_MODE, encryptOnly, null, plain));
		// The encrypt-only key must still refuse DECRYPT.
		assertThrows(ProviderException.class, () -> crypt("DES", Cipher.DECRYPT_MODE, encryptOnly, null, expected));
		// Each import makes its own security object with a fresh kid, even for identical material.
		assertNotEquals(((SdkmsKey) fromDesKeySpec).getKeyId(), ((SdkmsKey) translated).getKeyId());
		assertSame(translated, factory.translateKey(translated));
	}

	@Test
	public void generatesAndImportsDesedeKeys() throws Exception {
		KeyGenerator generator = KeyGenerator.getInstance("DESede", PROVIDER);
		// 168 is accepted and 112 refused.
		generator.init(168);
		assertEquals(168, ((SdkmsDESedeKey) generator.generateKey()).getKeySize());
		assertThrows(InvalidParameterException.class, () -> generator.init(112));

		byte[] material = random(24);
		SecretKeyFactory factory = SecretKeyFactory.getInstance("DESede", PROVIDER);
		// A null name skips KmsServer's duplicate-name check, so this import cannot collide with
		// another.
		SecretKey encryptOnly = factory.generateSecret(new SecurityObjectKeySpec(new DESedeKeySpec(material),
				Collections.singletonList(KeyOperations.ENCRYPT), null));
		SecretKey fromSpec = factory.generateSecret(new DESedeKeySpec(material));
		SecretKey translated = factory.translateKey(new SecretKeySpec(material, "DESede"));

		// 24 bytes of material count as 168 bits, as KmsServer records for every DES3 object.
		assertEquals(168, ((SdkmsDESedeKey) fromSpec).getKeySize());
		assertEquals(168, ((SdkmsDESedeKey) translated).getKeySize());
		assertSame(translated, factory.translateKey(translated));
		// 16 bytes are 128 bits, which KmsServer's create() refuses for DES3 with 400, since it
		// takes only 192 bits of material there.
		assertThrows(ProviderException.class, () -> factory.generateSecret(new SecretKeySpec(random(16), "DESede")));
		// only the key imported with a list of operations is kept from being exported
		Cipher cipher = Cipher.getInstance("DES", PROVIDER);
		cipher.init(Cipher.WRAP_MODE, importKey("DES", random(8)));
		cipher.wrap(fromSpec);
		// KmsServer's wrapkey asks the wrapped key for EXPORT, which the list [ENCRYPT] lacks; the
		// 403 refusal comes back as ProviderException.
		assertThrows(ProviderException.class, () -> cipher.wrap(encryptOnly));
	}
}
