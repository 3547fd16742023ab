/*
 * Delegates to SdkmsKeyService with the object type set: DES for DES keys and DES3 for DESede
 * keys, for both generation and import.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.KeyOperations;
import com.cysavik.sdkms.v1.model.ObjectType;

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
		return SdkmsKeyService.generateKey(ObjectType.DES, keySize, keyOperations, transientKey);
	}

	public static KeyObject generateKeyForDesedeOperation(int keySize, List<KeyOperations> keyOperations,
			boolean transientKey) {
		// DESede becomes the KMS type DES3, as in SdkmsKeyService.toSDKMSAlgorithm.
		return SdkmsKeyService.generateKey(ObjectType.DES3, keySize, keyOperations, transientKey);
	}

	public static KeyObject importKeyForDesOperation(int keySize, List<KeyOperations> keyOperations, byte[] material,
			String alias) {
		// keySize and operations pass through unchanged; material and alias follow them in
		// importKey's order.
		return SdkmsKeyService.importKey(ObjectType.DES, keySize, keyOperations, material, alias);
	}

	public static KeyObject importKeyForDesedeOperation(int keySize, List<KeyOperations> keyOperations,
			byte[] material) {
		// This method takes no alias, so null is passed, unlike the DES import.
		return SdkmsKeyService.importKey(ObjectType.DES3, keySize, keyOperations, material, null);
	}
}
