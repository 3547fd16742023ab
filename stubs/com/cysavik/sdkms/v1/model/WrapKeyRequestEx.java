// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * Encrypts the material of subject with the key, as EncryptRequestEx does with plain.
 */
public class WrapKeyRequestEx {

	private SobjectDescriptor key;

	private SobjectDescriptor subject;

	private CryptMode mode;

	private byte[] iv;

	private Integer tagLen;

	private byte[] ad;

	public WrapKeyRequestEx iv(byte[] iv) {
		this.iv = iv;
		return this;
	}

	public WrapKeyRequestEx tagLen(Integer tagLen) {
		this.tagLen = tagLen;
		return this;
	}

	public WrapKeyRequestEx mode(CryptMode mode) {
		this.mode = mode;
		return this;
	}

	public WrapKeyRequestEx subject(SobjectDescriptor subject) {
		this.subject = subject;
		return this;
	}

	public WrapKeyRequestEx ad(byte[] ad) {
		this.ad = ad;
		return this;
	}

	public void setKey(SobjectDescriptor key) {
		this.key = key;
	}
}
