// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * Types of security objects; DES3 is DESede.
 */
public enum ObjectType {
	AES, DES, DES3, RSA
}
