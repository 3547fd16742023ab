/*
 * Loads the provider's name, version and info from a classpath properties file and reads the
 * service endpoint, API key and AES-ECB switch from environment variables. A single instance is
 * created on the first getInstance call. Its constructor throws ProviderException if the file is
 * missing or any required property or environment variable is absent. The environment is read
 * again on each getter call.
 */
package com.cysavik.sdkms.jce.provider;

import java.io.IOException;
import java.io.InputStream;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

public class Configuration {

	private static final String PROP_PROVIDER_NAME = "provider.name";

	private static final String PROP_PROVIDER_VERSION = "provider.version";

	private static final String PROP_PROVIDER_INFO = "provider.info";

	private static final String ENV_SDKMS_SERVER_URL = "CYSAVIK_API_ENDPOINT";

	private static final String ENV_SDKMS_API_KEY = "CYSAVIK_API_KEY";
	// boolean value, default false
	private static final String ENV_AES_ECB_DISABLED = "AES_ECB_DISABLED";

	private static final String CONFIG_PATH = "/sdkms-jce-provider.properties";

	private static final Logger LOGGER = Logger.getLogger(Configuration.class.getName());

	private Properties configuration;

	// configuration information
	private static Configuration instance;

	public static Configuration getInstance() {
		// The instance is built on the first call and returned on every later call.
		if (instance == null) {
			instance = new Configuration();
		}
		return instance;
	}

	private Configuration() {

		try (InputStream inStream = Configuration.class.getResourceAsStream(CONFIG_PATH)) {
			configuration = new Properties();
			// A missing resource becomes an IOException so it is reported through the same
			// ProviderException as a read failure.
			if (inStream == null)
				throw new IOException("inStream is null");
			LOGGER.fine("Configuration file found.");
			configuration.load(inStream);
			// Validation runs inside the try, so its ProviderException goes straight to the caller
			// and is not caught here.
			validateProperties();
		} catch (IOException e) {
			LOGGER.severe("Failed to load configuration file: " + CONFIG_PATH);
			throw new ProviderException(e.getMessage());
		}
	}

	public String getProviderName() {
		return this.configuration.getProperty(PROP_PROVIDER_NAME);
	}

	public String getProviderInfo() {
		return this.configuration.getProperty(PROP_PROVIDER_INFO);
	}

	public Double getProviderVersion() {
		// The presence of provider.version is checked in the constructor, so only a value that
		// cannot be parsed falls back to 0.1.
		Double version = 0.1;
		try {
			version = Double.parseDouble(this.configuration.getProperty(PROP_PROVIDER_VERSION));
		} catch (NumberFormatException ne) {
			LOGGER.warning(PROP_PROVIDER_VERSION + " should be an number. setting version to default value " + version);
		}
		return version;
	}

	public boolean isAesEcbDisabled() {
		String disabled = System.getenv(ENV_AES_ECB_DISABLED);
		if (disabled == null) disabled = Boolean.FALSE.toString();
		// Only "true" in any letter case disables ECB; any other value, or an unset variable,
		// gives false.
		return Boolean.valueOf(disabled);
	}

	public String getSdkmsApiKey() {
		return System.getenv(ENV_SDKMS_API_KEY);
	}

	public String getSdkmsServerUrl() {
		return System.getenv(ENV_SDKMS_SERVER_URL);
	}

	/**
	 * Collects every missing name, each followed by a comma, for example "CYSAVIK_API_KEY,", so a
	 * single exception reports all of them.
	 */
	public void validateProperties() {

		List<String> properties = Arrays.asList(PROP_PROVIDER_NAME, PROP_PROVIDER_VERSION, PROP_PROVIDER_INFO);
		StringBuilder missingProp = new StringBuilder();
		for(String property: properties) {
			if (this.configuration.getProperty(property) == null) {
				missingProp.append(property).append(",");
			}
		}
		StringBuilder missingEnv = new StringBuilder();
		List<String> envs = Arrays.asList(ENV_SDKMS_SERVER_URL, ENV_SDKMS_API_KEY);
		for (String env: envs) {
			if (System.getenv(env) == null) {
				missingEnv.append(env).append(",");
			}
		}

		if ((missingProp.length() > 0) || (missingEnv.length() > 0)) {
			throw new ProviderException(String.format("Configuration file: %s and Missing Properties: %s, Missing Environments Variables: %s", CONFIG_PATH, new String(missingProp),
					new String(missingEnv)));
		}
	}

}
