// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * Decrypts cipher with the key; in GCM, ad and tag are checked.
 */
public class DecryptRequestEx {

	private SobjectDescriptor key;

	private CryptMode mode;

	private byte[] iv;

	private byte[] cipher;

	private byte[] ad;

	private byte[] tag;

	public DecryptRequestEx iv(byte[] iv) {
		this.iv = iv;
		return this;
	}

	public DecryptRequestEx mode(CryptMode mode) {
		this.mode = mode;
		return this;
	}

	public DecryptRequestEx cipher(byte[] cipher) {
		this.cipher = cipher;
		return this;
	}

	public DecryptRequestEx ad(byte[] ad) {
		this.ad = ad;
		return this;
	}

	public DecryptRequestEx tag(byte[] tag) {
		this.tag = tag;
		return this;
	}

	public void setKey(SobjectDescriptor key) {
		this.key = key;
	}

	public CryptMode getMode() {
		return mode;
	}

	public byte[] getCipher() {
		return cipher;
	}
}
