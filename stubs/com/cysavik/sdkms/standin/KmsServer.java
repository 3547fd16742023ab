// Stand-in for the remote KMS (stubs/, see README): security objects kept in memory, the crypto
// done with the JDK's own ciphers.
package com.cysavik.sdkms.standin;

import com.cysavik.sdkms.v1.ApiException;
import com.cysavik.sdkms.v1.model.CryptMode;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.ObjectType;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Listens on the host and port of CYSAVIK_API_ENDPOINT and answers only requests that carry the
 * API key of CYSAVIK_API_KEY. Each call is a POST of one JSON request; a refusal is a 4xx status
 * with a plain message.
 */
public class KmsServer {

	/**
	 * Keeps AES, DES and DES3 keys in memory and serves each POST by path: handle reads the JSON
	 * body into one Request, dispatch picks the call under the object's lock, and the JDK Cipher
	 * does the work through crypt and cipher. A multi-part CBC operation must go init, then any
	 * number of updates, then final: init stores a Cipher under a random UUID state, and final
	 * removes it. An ApiException keeps its status, while cipher, argument and JSON errors answer
	 * 400 with the exception text. A stored object's key material is never serialized into an
	 * answer.
	 */
	private static final Logger LOGGER = Logger.getLogger(KmsServer.class.getName());

	private static final Gson GSON = new Gson();

	private static final SecureRandom RANDOM = new SecureRandom();

	private final String apiKey;

	private final Map<String, Sobject> objects = new HashMap<>();

	// multi-part operations under way, by state
	private final Map<String, Cipher> operations = new HashMap<>();

	/**
	 * Every request body, read into one shape: each call uses the fields it needs.
	 */
	private static class Request {
		String kid, name, state;
		SobjectDescriptor key, subject;
		ObjectType objType;
		CryptMode mode;
		Integer keySize, tagLen;
		List<KeyOperations> keyOps;
		Boolean transientKey;
		byte[] value, iv, plain, cipher, ad, tag, wrappedKey, data;
	}

	/**
	 * A stored security object; its material is transient, so it is never sent.
	 */
	private static class Sobject {
		String kid, name;
		ObjectType objType;
		int keySize;
		List<KeyOperations> keyOps;
		boolean transientKey;
		transient byte[] value;
	}

	public KmsServer(String apiKey) {
		this.apiKey = apiKey;
	}

	public static void main(String[] args) throws IOException {
		URI endpoint = URI.create(System.getenv("CYSAVIK_API_ENDPOINT"));
		HttpServer server = HttpServer.create(new InetSocketAddress(endpoint.getHost(), endpoint.getPort()), 0);
		server.createContext("/", new KmsServer(System.getenv("CYSAVIK_API_KEY"))::handle);
		server.start();
		LOGGER.info("Stand-in KMS listening on " + endpoint);
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			if (!("Bearer " + apiKey).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				throw new ApiException(401, "Missing or wrong API key");
			}
			Request request = GSON.fromJson(
					new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), Request.class);
			body = GSON.toJson(dispatch(exchange.getRequestURI().getPath(), request));
		} catch (ApiException e) {
			status = e.getCode();
			body = e.getMessage();
		} catch (GeneralSecurityException | IllegalArgumentException | JsonParseException e) {
			status = 400;
			body = e.toString();
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private synchronized Object dispatch(String path, Request r) throws ApiException, GeneralSecurityException {
		if (r == null) {
			throw new IllegalArgumentException("Empty request");
		}
		switch (path) {
		case "/crypto/v1/keys":
			return create(r.name, r.objType, r.keySize, r.keyOps, r.transientKey, r.value);
		case "/crypto/v1/keys/info":
			return find(r.kid);
		case "/crypto/v1/encrypt": {
			byte[][] out = crypt(Cipher.ENCRYPT_MODE, use(r.key, KeyOperations.ENCRYPT), r, r.plain);
			return answer("cipher", out[0], "tag", out[1]);
		}
		case "/crypto/v1/decrypt":
			return answer("plain", crypt(Cipher.DECRYPT_MODE, use(r.key, KeyOperations.DECRYPT), r, r.cipher)[0]);
		case "/crypto/v1/wrapkey": {
			Sobject wrapping = use(r.key, KeyOperations.WRAPKEY);
			byte[][] out = crypt(Cipher.ENCRYPT_MODE, wrapping, r, use(r.subject, KeyOperations.EXPORT).value);
			return answer("wrappedKey", out[0], "tag", out[1]);
		}
		case "/crypto/v1/unwrapkey": {
			byte[] material = crypt(Cipher.DECRYPT_MODE, use(r.key, KeyOperations.UNWRAPKEY), r, r.wrappedKey)[0];
			return create(r.name, r.objType, null, null, false, material);
		}
		case "/crypto/v1/encrypt/init":
		case "/crypto/v1/decrypt/init": {
			boolean encrypt = path.startsWith("/crypto/v1/encrypt");
			Sobject key = use(r.key, encrypt ? KeyOperations.ENCRYPT : KeyOperations.DECRYPT);
			if (r.mode != CryptMode.CBC) {
				throw new ApiException(400, "Multi-part operations are offered for CBC only, not " + r.mode);
			}
			String state = UUID.randomUUID().toString();
			operations.put(state, cipher(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, r));
			return answer("state", state);
		}
		case "/crypto/v1/encrypt/update":
		case "/crypto/v1/decrypt/update": {
			byte[] output = operation(r.state).update(r.data == null ? new byte[0] : r.data);
			return answer("output", output == null ? new byte[0] : output, "state", r.state);
		}
		case "/crypto/v1/encrypt/final":
		case "/crypto/v1/decrypt/final": {
			Cipher cipher = operation(r.state);
			operations.remove(r.state);
			return answer("output", cipher.doFinal());
		}
		default:
			throw new ApiException(404, "No such call: " + path);
		}
	}

	private Sobject create(String name, ObjectType type, Integer keySize, List<KeyOperations> keyOps,
			Boolean transientKey, byte[] value) throws ApiException {
		if (type != ObjectType.AES && type != ObjectType.DES && type != ObjectType.DES3) {
			throw new ApiException(400, "Unsupported object type: " + type);
		}
		// DES and DES3 have one size; a generated AES key takes the size asked for
		int bits = value != null ? value.length * 8
				: type == ObjectType.AES ? (keySize == null ? 0 : keySize) : (type == ObjectType.DES ? 64 : 192);
		boolean valid = type == ObjectType.AES ? Arrays.asList(128, 192, 256).contains(bits)
				: bits == (type == ObjectType.DES ? 64 : 192);
		if (!valid) {
			throw new ApiException(400, String.format("Wrong key size for %s: %d bits", type, bits));
		}
		if ((name != null) && objects.values().stream().anyMatch(o -> name.equals(o.name))) {
			throw new ApiException(409, "A security object named " + name + " exists already");
		}
		if (value == null) {
			value = new byte[bits / 8];
			RANDOM.nextBytes(value);
		}
		Sobject sobject = new Sobject();
		sobject.kid = UUID.randomUUID().toString();
		sobject.name = name;
		sobject.objType = type;
		sobject.keySize = type == ObjectType.AES ? value.length * 8 : type == ObjectType.DES ? 56 : 168;
		sobject.keyOps = keyOps;
		sobject.transientKey = Boolean.TRUE.equals(transientKey);
		sobject.value = value;
		objects.put(sobject.kid, sobject);
		return sobject;
	}

	private Sobject find(String kid) throws ApiException {
		Sobject sobject = kid == null ? null : objects.get(kid);
		if (sobject == null) {
			throw new ApiException(404, "No security object with kid " + kid);
		}
		return sobject;
	}

	/**
	 * The object, when its allowed operations list the one asked for; a null list allows all.
	 */
	private Sobject use(SobjectDescriptor descriptor, KeyOperations operation) throws ApiException {
		Sobject sobject = find(descriptor == null ? null : descriptor.getKid());
		if ((sobject.keyOps != null) && !sobject.keyOps.contains(operation)) {
			throw new ApiException(403, String.format("Operation %s is not allowed for key %s", operation, sobject.kid));
		}
		return sobject;
	}

	private Cipher operation(String state) throws ApiException {
		Cipher cipher = state == null ? null : operations.get(state);
		if (cipher == null) {
			throw new ApiException(404, "No multi-part operation with state " + state);
		}
		return cipher;
	}

	/**
	 * One whole operation. In GCM the encrypt output is split into the ciphertext and a tag of
	 * tagLen bits, and decrypt takes the tag apart from the ciphertext.
	 */
	private static byte[][] crypt(int opmode, Sobject key, Request r, byte[] input) throws GeneralSecurityException {
		if (input == null) {
			throw new IllegalArgumentException("No input given");
		}
		Cipher cipher = cipher(opmode, key, r);
		if (r.mode != CryptMode.GCM) {
			return new byte[][] { cipher.doFinal(input), null };
		}
		if (opmode == Cipher.DECRYPT_MODE) {
			byte[] sealed = Arrays.copyOf(input, input.length + r.tag.length);
			System.arraycopy(r.tag, 0, sealed, input.length, r.tag.length);
			return new byte[][] { cipher.doFinal(sealed), null };
		}
		byte[] sealed = cipher.doFinal(input);
		int length = sealed.length - (r.tagLen / 8);
		return new byte[][] { Arrays.copyOf(sealed, length), Arrays.copyOfRange(sealed, length, sealed.length) };
	}

	private static Cipher cipher(int opmode, Sobject key, Request r) throws GeneralSecurityException {
		if ((r.mode == null) || (r.mode == CryptMode.CCM)) {
			throw new IllegalArgumentException("Unsupported mode: " + r.mode);
		}
		String algorithm = key.objType == ObjectType.DES3 ? "DESede" : key.objType.toString();
		String transformation = r.mode == CryptMode.CBC ? "CBC/PKCS5Padding"
				: (r.mode == CryptMode.CBCNOPAD ? "CBC" : r.mode.toString()) + "/NoPadding";
		Cipher cipher = Cipher.getInstance(algorithm + "/" + transformation);
		SecretKeySpec secretKey = new SecretKeySpec(key.value, algorithm);
		if (r.mode == CryptMode.ECB) {
			cipher.init(opmode, secretKey);
			return cipher;
		}
		if (r.iv == null) {
			throw new IllegalArgumentException("Mode " + r.mode + " needs an IV");
		}
		if (r.mode != CryptMode.GCM) {
			cipher.init(opmode, secretKey, new IvParameterSpec(r.iv));
			return cipher;
		}
		Integer tagBits = opmode == Cipher.ENCRYPT_MODE ? r.tagLen : (r.tag == null ? null : r.tag.length * 8);
		if (tagBits == null) {
			throw new IllegalArgumentException("GCM needs the tag length to encrypt and the tag to decrypt");
		}
		cipher.init(opmode, secretKey, new GCMParameterSpec(tagBits, r.iv));
		if (r.ad != null) {
			cipher.updateAAD(r.ad);
		}
		return cipher;
	}

	private static Map<String, Object> answer(Object... namesAndValues) {
		Map<String, Object> answer = new HashMap<>();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			answer.put((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return answer;
	}
}
