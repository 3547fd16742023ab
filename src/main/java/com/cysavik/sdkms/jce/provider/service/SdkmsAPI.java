/*
 * Sends every KMS request through one shared ApiClient and turns an ApiException into a
 * ProviderException carrying the path and status. Instances hold only a logger for
 * raiseProviderException; the static call path needs no instance.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.jce.provider.Configuration;
import com.cysavik.sdkms.v1.ApiClient;
import com.cysavik.sdkms.v1.ApiException;

import java.security.ProviderException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Access to the KMS. Building an SdkmsAPI reads no configuration; the client is built once, on the
 * first call, from the server URL and API key of Configuration.
 */
public class SdkmsAPI {

	private static final Logger LOGGER = Logger.getLogger(SdkmsAPI.class.getName());

	/**
	 * Shared by all instances and threads; read and set only inside the synchronized getApiClient.
	 */
	private static ApiClient apiClient;

	private final Logger logger;

	public SdkmsAPI(Logger logger) {
		this.logger = logger;
	}

	/**
	 * Logs the failure through this API's logger and throws it as a ProviderException.
	 */
	public void raiseProviderException(String message, Exception cause) {
		// Always throws, so no caller code after this call runs.
		logger.log(Level.SEVERE, message, cause);
		throw new ProviderException(message, cause);
	}

	/**
	 * Built on first use only, so Configuration is not read before then, and later changes to it
	 * are not seen.
	 */
	private static synchronized ApiClient getApiClient() {
		if (apiClient == null) {
			Configuration configuration = Configuration.getInstance();
			apiClient = new ApiClient(configuration.getSdkmsServerUrl(), configuration.getSdkmsApiKey());
		}
		return apiClient;
	}

	/**
	 * Posts one request to the KMS; an error answer becomes a ProviderException.
	 */
	public static <T> T call(String path, Object request, Class<T> responseType) {
		try {
			return getApiClient().post(path, request, responseType);
		} catch (ApiException e) {
			// For example "SDKMS request /crypto/v1/encrypt failed, status 400: ..." with the
			// ApiException's message.
			String message = String.format("SDKMS request %s failed, status %d: %s", path, e.getCode(), e.getMessage());
			// Logged at FINE on the class logger, while raiseProviderException logs at SEVERE on
			// the instance's logger.
			LOGGER.log(Level.FINE, message, e);
			throw new ProviderException(message, e);
		}
	}
}
