// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

/**
 * A security object as the KMS describes it; its key material never leaves the KMS.
 */
public class KeyObject {

	private String kid;

	private ObjectType objType;

	private int keySize;

	private boolean transientKey;

	public String getKid() {
		return kid;
	}

	public ObjectType getObjType() {
		return objType;
	}

	public int getKeySize() {
		return keySize;
	}

	public boolean getTransientKey() {
		return transientKey;
	}
}
