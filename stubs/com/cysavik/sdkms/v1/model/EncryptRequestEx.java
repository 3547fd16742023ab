// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * Encrypts plain with the key; in GCM, ad is authenticated and a tag of tagLen bits is returned.
 */
public class EncryptRequestEx {

	private SobjectDescriptor key;

	private CryptMode mode;

	private byte[] iv;

	private Integer tagLen;

	private byte[] plain;

	private byte[] ad;

	public EncryptRequestEx iv(byte[] iv) {
		this.iv = iv;
		return this;
	}

	public EncryptRequestEx tagLen(Integer tagLen) {
		this.tagLen = tagLen;
		return this;
	}

	public EncryptRequestEx mode(CryptMode mode) {
		this.mode = mode;
		return this;
	}

	public EncryptRequestEx plain(byte[] plain) {
		this.plain = plain;
		return this;
	}

	public EncryptRequestEx ad(byte[] ad) {
		this.ad = ad;
		return this;
	}

	public void setKey(SobjectDescriptor key) {
		this.key = key;
	}
}
