// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * Modes of a symmetric operation. ECB and CBCNOPAD run without padding, CBC with PKCS5 padding.
 */
public enum CryptMode {
	ECB, CBC, CBCNOPAD, CFB, CTR, GCM, CCM;

	public static CryptMode fromValue(String value) {
		return valueOf(value);
	}
}
