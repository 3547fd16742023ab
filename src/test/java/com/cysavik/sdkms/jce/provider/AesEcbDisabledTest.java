/*
 * Checks that a provider built with the flag set refuses every AES ECB transformation, while the
 * CBC transformations and DES are still offered.
 */
package com.cysavik.sdkms.jce.provider;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;

import javax.crypto.Cipher;

import org.junit.Test;

/**
 * Runs in its own Surefire execution, with AES_ECB_DISABLED=true.
 */
public class AesEcbDisabledTest {

	@Test
	public void offersNoAesEcbCipherButTheOthers() throws Exception {
		// Built directly instead of registered; Cipher.getInstance with a Provider object needs no
		// registration.
		Provider provider = new SdkmsJceProvider();

		for (String size : new String[] { "128", "192", "256" }) {
			// A transformation the provider lacks makes Cipher.getInstance throw
			// NoSuchAlgorithmException.
			assertThrows(NoSuchAlgorithmException.class,
					() -> Cipher.getInstance("AES_" + size + "/ECB/PKCS5Padding", provider));
			assertNotNull(Cipher.getInstance("AES_" + size + "/CBC/PKCS5Padding", provider));
		}
		assertNotNull(Cipher.getInstance("DES", provider));
	}
}
