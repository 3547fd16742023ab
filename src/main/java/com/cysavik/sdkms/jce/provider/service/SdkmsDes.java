package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.ObjectType;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.util.List;

/**
 * Creates DES and DESede keys in the KMS, which fixes their size. Null operations allow every
 * operation.
 */
public final class SdkmsDes {

	private SdkmsDes() {
	}

	public static KeyObject generateKeyForDesOperation(int keySize, List<KeyOperations> keyOperations,
			boolean transientKey) {
		return generate(ObjectType.DES, keySize, keyOperations, transientKey);
	}

	public static KeyObject generateKeyForDesedeOperation(int keySize, List<KeyOperations> keyOperations,
			boolean transientKey) {
		return generate(ObjectType.DES3, keySize, keyOperations, transientKey);
	}

	public static KeyObject importKeyForDesOperation(int keySize, List<KeyOperations> keyOperations, byte[] material,
			String alias) {
		SobjectRequest request = new SobjectRequest().objType(ObjectType.DES).keySize(keySize).keyOps(keyOperations)
				.value(material).name(alias);
		return SdkmsAPI.call("/crypto/v1/keys", request, KeyObject.class);
	}

	public static KeyObject importKeyForDesedeOperation(int keySize, List<KeyOperations> keyOperations,
			byte[] material) {
		SobjectRequest request = new SobjectRequest().objType(ObjectType.DES3).keySize(keySize).keyOps(keyOperations)
				.value(material);
		return SdkmsAPI.call("/crypto/v1/keys", request, KeyObject.class);
	}

	private static KeyObject generate(ObjectType type, int keySize, List<KeyOperations> keyOperations,
			boolean transientKey) {
		SobjectRequest request = new SobjectRequest().objType(type).keySize(keySize).keyOps(keyOperations)
				.transientKey(transientKey);
		return SdkmsAPI.call("/crypto/v1/keys", request, KeyObject.class);
	}
}
