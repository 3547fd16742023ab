// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * The cipher mode names, the same as those of CryptMode.
 */
public enum CipherMode {
	ECB, CBC, CBCNOPAD, CFB, CTR, GCM, CCM;

	public static CipherMode fromValue(String value) {
		return valueOf(value);
	}
}
