// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * The wrapped key material, and in GCM the tag apart from it.
 */
public class WrapKeyResponse {

	private byte[] wrappedKey;

	private byte[] tag;

	public byte[] getWrappedKey() {
		return wrappedKey;
	}

	public byte[] getTag() {
		return tag;
	}
}
