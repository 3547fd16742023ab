// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * Decrypts wrappedKey with the key and stores the material as a new object of objType named name.
 */
public class UnwrapKeyRequestEx {

	private SobjectDescriptor key;

	private CryptMode mode;

	private byte[] iv;

	private byte[] wrappedKey;

	private ObjectType objType;

	private String name;

	private byte[] ad;

	private byte[] tag;

	public UnwrapKeyRequestEx iv(byte[] iv) {
		this.iv = iv;
		return this;
	}

	public UnwrapKeyRequestEx mode(CryptMode mode) {
		this.mode = mode;
		return this;
	}

	public UnwrapKeyRequestEx wrappedKey(byte[] wrappedKey) {
		this.wrappedKey = wrappedKey;
		return this;
	}

	public UnwrapKeyRequestEx objType(ObjectType objType) {
		this.objType = objType;
		return this;
	}

	public UnwrapKeyRequestEx name(String name) {
		this.name = name;
		return this;
	}

	public UnwrapKeyRequestEx ad(byte[] ad) {
		this.ad = ad;
		return this;
	}

	public UnwrapKeyRequestEx tag(byte[] tag) {
		this.tag = tag;
		return this;
	}

	public void setKey(SobjectDescriptor key) {
		this.key = key;
	}

	public CryptMode getMode() {
		return mode;
	}

	public byte[] getWrappedKey() {
		return wrappedKey;
	}
}
