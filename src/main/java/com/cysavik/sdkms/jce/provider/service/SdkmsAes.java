/*
 * AES entry points to SdkmsKeyService that set the object type to AES.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.ObjectType;

import java.util.List;

/**
 * Creates AES keys in the KMS. Null operations allow every operation.
 */
public final class SdkmsAes {

	private SdkmsAes() {
	}

	public static KeyObject generateKeyForAesOperation(int keySize, List<KeyOperations> keyOperations,
			boolean transientKey) {
		return SdkmsKeyService.generateKey(ObjectType.AES, keySize, keyOperations, transientKey);
	}

	public static KeyObject importAESKey(byte[] material, int keySize, List<KeyOperations> keyOperations,
			String alias) {
		// The arguments are reordered for importKey: material moves after the operations, and
		// keySize passes unchanged.
		return SdkmsKeyService.importKey(ObjectType.AES, keySize, keyOperations, material, alias);
	}
}
