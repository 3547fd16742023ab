/*
 * Holds an inner KeySpec with the allowed operations and alias, so they travel together as one
 * KeySpec. Fields are set once in the constructor, and the list reference is stored as given, so
 * later changes to it show through the getter.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.spec.KeySpec;
import java.util.List;

/**
 * Key material to import into the KMS, given by another KeySpec, with the operations the new key
 * allows (null allows all) and its alias in the KMS.
 */
public class SecurityObjectKeySpec implements KeySpec {

	private final KeySpec keySpec;

	private final List<KeyOperations> allowedKeyOperations;

	private final String alias;

	public SecurityObjectKeySpec(KeySpec keySpec, List<KeyOperations> allowedKeyOperations, String alias) {
		this.keySpec = keySpec;
		this.allowedKeyOperations = allowedKeyOperations;
		this.alias = alias;
	}

	public KeySpec getKeySpec() {
		return keySpec;
	}

	public List<KeyOperations> getAllowedKeyOperations() {
		return allowedKeyOperations;
	}

	public String getAlias() {
		return alias;
	}
}
