// Stand-in for the KMS client library (stubs/, see README): one JSON request a call over HTTP.
package com.cysavik.sdkms.v1;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a request as JSON to the KMS at the base URL, with the API key as bearer token, and reads
 * the JSON answer.
 */
public class ApiClient {

	private static final Gson GSON = new Gson();

	private final String baseUrl;

	private final String apiKey;

	public ApiClient(String baseUrl, String apiKey) {
		this.baseUrl = baseUrl.replaceAll("/+$", "");
		this.apiKey = apiKey;
	}

	public <T> T post(String path, Object request, Class<T> responseType) throws ApiException {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + path).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Authorization", "Bearer " + apiKey);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(GSON.toJson(request).getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			String body = read(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			if (status >= 400) {
				throw new ApiException(status, body);
			}
			return GSON.fromJson(body, responseType);
		} catch (IOException e) {
			throw new ApiException(0, "KMS not reachable at " + baseUrl + ": " + e);
		}
	}

	private static String read(InputStream in) throws IOException {
		if (in == null) {
			return "";
		}
		try (InputStream stream = in) {
			return new String(stream.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
