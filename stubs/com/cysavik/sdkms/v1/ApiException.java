// Stand-in for the KMS client library (stubs/, see README): an error answer of the KMS.
package com.cysavik.sdkms.v1;

/**
 * An error answer of the KMS, with its HTTP status (0 when no answer came) and message.
 */
public class ApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ApiException(int code, String message) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
