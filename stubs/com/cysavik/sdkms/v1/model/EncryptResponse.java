// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * The ciphertext, and in GCM the tag apart from it.
 */
public class EncryptResponse {

	private byte[] cipher;

	private byte[] tag;

	public byte[] getCipher() {
		return cipher;
	}

	public byte[] getTag() {
		return tag;
	}
}
