// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * One call of a multi-part operation: init takes key, mode and iv; update takes the state and
 * data; final takes the state.
 */
public class MultiPartRequest {

	private SobjectDescriptor key;

	private CryptMode mode;

	private byte[] iv;

	private String state;

	private byte[] data;

	public MultiPartRequest key(SobjectDescriptor key) {
		this.key = key;
		return this;
	}

	public MultiPartRequest mode(CryptMode mode) {
		this.mode = mode;
		return this;
	}

	public MultiPartRequest iv(byte[] iv) {
		this.iv = iv;
		return this;
	}

	public MultiPartRequest state(String state) {
		this.state = state;
		return this;
	}

	public MultiPartRequest data(byte[] data) {
		this.data = data;
		return this;
	}
}
