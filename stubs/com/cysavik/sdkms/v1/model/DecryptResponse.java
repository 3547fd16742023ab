// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * The plaintext.
 */
public class DecryptResponse {

	private byte[] plain;

	public byte[] getPlain() {
		return plain;
	}
}
