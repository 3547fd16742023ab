/*
 * Refers to a KMS key by algorithm name, key id, size in bits and transient flag, and holds no key
 * material. Subclasses set the algorithm name. equals is Object's, so two instances with the same
 * key id are not equal.
 */
package com.cysavik.sdkms.jce.provider;

import javax.crypto.SecretKey;

/**
 * The provider's key: a reference to a security object in the KMS by its key id. The key material
 * stays in the KMS, so getEncoded returns null.
 */
public abstract class SdkmsKey implements SecretKey {

	/**
	 * Serializing keeps only the four fields below.
	 */
	private static final long serialVersionUID = 1L;

	private final String algorithm;

	private final String keyId;

	// in bits
	private final int keySize;

	private final boolean transientKey;

	protected SdkmsKey(String algorithm, String keyId, int keySize, boolean transientKey) {
		this.algorithm = algorithm;
		this.keyId = keyId;
		this.keySize = keySize;
		this.transientKey = transientKey;
	}

	public String getKeyId() {
		return keyId;
	}

	public int getKeySize() {
		return keySize;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public String getFormat() {
		return "RAW";
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
