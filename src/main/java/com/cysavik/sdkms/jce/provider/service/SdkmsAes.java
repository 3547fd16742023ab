package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.ObjectType;
import com.cysavik.sdkms.v1.model.SobjectRequest;

import java.util.List;

/**
 * Creates AES keys in the KMS. Null operations allow every operation.
 */
public final class SdkmsAes {

	private SdkmsAes() {
	}

	public static KeyObject generateKeyForAesOperation(int keySize, List<KeyOperations> keyOperations,
			boolean transientKey) {
		SobjectRequest request = new SobjectRequest().objType(ObjectType.AES).keySize(keySize).keyOps(keyOperations)
				.transientKey(transientKey);
		return SdkmsAPI.call("/crypto/v1/keys", request, KeyObject.class);
	}

	public static KeyObject importAESKey(byte[] material, int keySize, List<KeyOperations> keyOperations,
			String alias) {
		SobjectRequest request = new SobjectRequest().objType(ObjectType.AES).keySize(keySize).keyOps(keyOperations)
				.value(material).name(alias);
		return SdkmsAPI.call("/crypto/v1/keys", request, KeyObject.class);
	}
}
