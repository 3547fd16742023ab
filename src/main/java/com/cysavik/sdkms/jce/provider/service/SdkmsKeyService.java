package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.jce.provider.SdkmsAESKey;
import com.cysavik.sdkms.jce.provider.SdkmsDESKey;
import com.cysavik.sdkms.jce.provider.SdkmsDESedeKey;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.ObjectType;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

/**
 * Looks up security objects in the KMS and maps them to the provider's keys.
 */
public final class SdkmsKeyService {

	private SdkmsKeyService() {
	}

	public static KeyObject getKeyObject(String kid) {
		SobjectDescriptor descriptor = new SobjectDescriptor();
		descriptor.setKid(kid);
		return SdkmsAPI.call("/crypto/v1/keys/info", descriptor, KeyObject.class);
	}

	/**
	 * Maps a JCE algorithm name to the KMS object type: AES, DES, or DESede as DES3.
	 */
	public static ObjectType toSDKMSAlgorithm(String algorithm) throws NoSuchAlgorithmException {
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
