/*
 * A key with algorithm name AES that refers to a KMS object by id, size and transient flag.
 */
package com.cysavik.sdkms.jce.provider;

/**
 * A AES key held in the KMS.
 */
public final class SdkmsAESKey extends SdkmsKey {

	private static final long serialVersionUID = 1L;

	public SdkmsAESKey(String keyId, int keySize, boolean transientKey) {
		super("AES", keyId, keySize, transientKey);
	}
}
