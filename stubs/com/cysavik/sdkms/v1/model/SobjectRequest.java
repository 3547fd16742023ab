// Stand-in for the KMS client library's model (stubs/, see README): only the members this project calls.
package com.cysavik.sdkms.v1.model;

import java.util.List;

/**
 * Creates a security object: imports value when it is set, generates one otherwise. Null
 * keyOps allow every operation.
 */
public class SobjectRequest {

	private String name;

	private ObjectType objType;

	private Integer keySize;

	private List<KeyOperations> keyOps;

	private Boolean transientKey;

	private byte[] value;

	public SobjectRequest name(String name) {
		this.name = name;
		return this;
	}

	public SobjectRequest objType(ObjectType objType) {
		this.objType = objType;
		return this;
	}

	public SobjectRequest keySize(Integer keySize) {
		this.keySize = keySize;
		return this;
	}

	public SobjectRequest keyOps(List<KeyOperations> keyOps) {
		this.keyOps = keyOps;
		return this;
	}

	public SobjectRequest transientKey(Boolean transientKey) {
		this.transientKey = transientKey;
		return this;
	}

	public SobjectRequest value(byte[] value) {
		this.value = value;
		return this;
	}
}
