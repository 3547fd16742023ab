/*
 * Given as an AlgorithmParameterSpec, for instance to KeyGenerator.init, to choose the operations
 * and transient flag of a key the KMS creates. The list reference is stored as given, not copied.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.v1.model.KeyOperations;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * Parameters of a key generated in the KMS: the operations it allows (null allows all) and
 * whether it is transient.
 */
public class SecurityObjectParameterSpec implements AlgorithmParameterSpec {

	private final List<KeyOperations> allowedKeyOperations;

	private final boolean isTransientKey;

	public SecurityObjectParameterSpec(List<KeyOperations> allowedKeyOperations, boolean isTransientKey) {
		this.allowedKeyOperations = allowedKeyOperations;
		this.isTransientKey = isTransientKey;
	}

	public List<KeyOperations> getAllowedKeyOperations() {
		return allowedKeyOperations;
	}

	public boolean getIsTransientKey() {
		return isTransientKey;
	}
}
