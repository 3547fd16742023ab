// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * Operations a security object may be allowed; EXPORT lets its material be wrapped.
 */
public enum KeyOperations {
	ENCRYPT, DECRYPT, WRAPKEY, UNWRAPKEY, EXPORT
}
