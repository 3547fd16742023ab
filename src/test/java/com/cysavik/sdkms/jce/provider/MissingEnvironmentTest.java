/*
 * Checks that constructing the provider without the KMS variables fails with a ProviderException
 * naming them. It never touches KmsTestSupport, whose loading would start a server.
 */
package com.cysavik.sdkms.jce.provider;

import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.security.ProviderException;

import org.junit.Test;

/**
 * Runs in its own Surefire execution, without CYSAVIK_API_ENDPOINT and CYSAVIK_API_KEY.
 */
public class MissingEnvironmentTest {

	@Test
	public void providerDoesNotStartAndNamesTheMissingVariables() {
		ProviderException e = assertThrows(ProviderException.class, SdkmsJceProvider::new);

		// Each name is expected followed by a comma, in this order.
		assertTrue(e.getMessage(), e.getMessage().contains("CYSAVIK_API_ENDPOINT,CYSAVIK_API_KEY,"));
	}
}
