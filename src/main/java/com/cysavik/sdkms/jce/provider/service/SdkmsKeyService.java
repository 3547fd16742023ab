/*
 * Every request goes through SdkmsAPI.call, so KMS errors reach callers as ProviderException.
 * Generation and import post to the same path and differ only in the request fields.
 * getKeyFromKeyObject turns a KeyObject from the KMS into an SdkmsAESKey, SdkmsDESKey or
 * SdkmsDESedeKey holding its id, size and transient flag.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.jce.provider.SdkmsAESKey;
import com.cysavik.sdkms.jce.provider.SdkmsDESKey;
import com.cysavik.sdkms.jce.provider.SdkmsDESedeKey;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.ObjectType;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * Looks up security objects in the KMS and maps them to the provider's keys.
 */
public final class SdkmsKeyService {

	private SdkmsKeyService() {
	}

	public static KeyObject getKeyObject(String kid) {
		// Only the key id is set in the descriptor.
		SobjectDescriptor descriptor = new SobjectDescriptor();
		descriptor.setKid(kid);
		return SdkmsAPI.call("/crypto/v1/keys/info", descriptor, KeyObject.class);
	}

	/**
	 * Generates a key of the type in the KMS. Null operations allow every operation.
	 */
	static KeyObject generateKey(ObjectType type, int keySize, List<KeyOperations> keyOperations,
			boolean transientKey) {
		// No value is set here; importKey sets value and name instead of the transient flag.
		SobjectRequest request = new SobjectRequest().objType(type).keySize(keySize).keyOps(keyOperations)
				.transientKey(transientKey);
		return SdkmsAPI.call("/crypto/v1/keys", request, KeyObject.class);
	}

	/**
	 * Imports key material of the type into the KMS, under the alias when one is given. Null
	 * operations allow every operation.
	 */
	static KeyObject importKey(ObjectType type, int keySize, List<KeyOperations> keyOperations, byte[] material,
			String alias) {
		SobjectRequest request = new SobjectRequest().objType(type).keySize(keySize).keyOps(keyOperations)
				.value(material).name(alias);
		// Same path as generateKey; only the fields set differ.
		return SdkmsAPI.call("/crypto/v1/keys", request, KeyObject.class);
	}

	/**
	 * Maps a JCE algorithm name to the KMS object type: AES, DES, or DESede as DES3.
	 */
	public static ObjectType toSDKMSAlgorithm(String algorithm) throws NoSuchAlgorithmException {
		// Case-insensitive: "aes" gives AES and "desede" gives DES3, but the KMS name "DES3"
		// itself is not accepted and throws.
		if ("AES".equalsIgnoreCase(algorithm)) {
			return ObjectType.AES;
		}
		if ("DES".equalsIgnoreCase(algorithm)) {
			return ObjectType.DES;
		}
		if ("DESede".equalsIgnoreCase(algorithm)) {
			return ObjectType.DES3;
		}
		throw new NoSuchAlgorithmException("Unsupported key algorithm: " + algorithm);
	}

	public static Key getKeyFromKeyObject(KeyObject keyObject, boolean isPublic) throws InvalidKeyException {
		// Only AES, DES and DES3 objects become keys; any other type throws InvalidKeyException.
		switch (keyObject.getObjType()) {
		case AES:
			return new SdkmsAESKey(keyObject.getKid(), keyObject.getKeySize(), keyObject.getTransientKey());
		case DES:
			return new SdkmsDESKey(keyObject.getKid(), keyObject.getKeySize(), keyObject.getTransientKey());
		case DES3:
			return new SdkmsDESedeKey(keyObject.getKid(), keyObject.getKeySize(), keyObject.getTransientKey());
		default:
			throw new InvalidKeyException("Unsupported key type: " + keyObject.getObjType());
		}
	}
}
