/*
 * A key with algorithm name DESede that refers to a KMS object by id, size and transient flag.
 */
package com.cysavik.sdkms.jce.provider;

/**
 * A DESede key held in the KMS.
 */
public final class SdkmsDESedeKey extends SdkmsKey {

	private static final long serialVersionUID = 1L;

	public SdkmsDESedeKey(String keyId, int keySize, boolean transientKey) {
		super("DESede", keyId, keySize, transientKey);
	}
}
