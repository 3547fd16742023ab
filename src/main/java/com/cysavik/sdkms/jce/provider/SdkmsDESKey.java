/*
 * A key with algorithm name DES that refers to a KMS object by id, size and transient flag.
 */
package com.cysavik.sdkms.jce.provider;

/**
 * A DES key held in the KMS.
 */
public final class SdkmsDESKey extends SdkmsKey {

	private static final long serialVersionUID = 1L;

	public SdkmsDESKey(String keyId, int keySize, boolean transientKey) {
		super("DES", keyId, keySize, transientKey);
	}
}
