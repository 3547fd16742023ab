// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * The output of a multi-part call so far, and the state to send with the next call.
 */
public class MultiPartResponse {

	private byte[] output;

	private String state;

	public byte[] getOutput() {
		return output;
	}

	public String getState() {
		return state;
	}
}
