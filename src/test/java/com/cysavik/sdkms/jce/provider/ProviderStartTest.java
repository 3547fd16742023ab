/*
 * Checks that the provider registered by KmsTestSupport has the name, version and info given in
 * sdkms-jce-provider.properties on the classpath.
 */
package com.cysavik.sdkms.jce.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.InputStream;
import java.security.Provider;
import java.security.Security;
import java.util.Properties;

import org.junit.Test;

public class ProviderStartTest {

	@Test
	public void registersWithNameVersionAndInfoOfThePropertiesFile() throws Exception {
		Properties properties = new Properties();
		// Without the resource the stream is null, and load then throws NullPointerException.
		try (InputStream in = getClass().getResourceAsStream("/sdkms-jce-provider.properties")) {
			properties.load(in);
		}
		// Reading PROVIDER initializes KmsTestSupport, so this test also needs the KMS variables
		// set.
		Provider provider = KmsTestSupport.PROVIDER;

		assertSame(provider, Security.getProvider(properties.getProperty("provider.name")));
		// The version property is parsed as a decimal and compared exactly, with a delta of 0.
		assertEquals(Double.parseDouble(properties.getProperty("provider.version")), provider.getVersion(), 0);
		assertEquals(properties.getProperty("provider.info"), provider.getInfo());
	}
}
