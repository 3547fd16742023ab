/*
 * Holds the GCM tag-length rule and the GCM mode test that SymmetricCrypt uses to decide when to
 * split off a tag.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.v1.model.CryptMode;

import java.util.Arrays;
import java.util.List;

/**
 * Rules of the cipher modes the KMS offers.
 */
public final class SdkmsCipher {

	// GCM tag lengths in bits
	private static final List<Integer> GCM_TAG_LENGTHS = Arrays.asList(96, 104, 112, 120, 128);

	private SdkmsCipher() {
	}

	public static boolean isValidTagLength(Integer tagLength) {
		// Accepts 96 to 128 in steps of 8; 100 or null gives false.
		return GCM_TAG_LENGTHS.contains(tagLength);
	}

	public static List<Integer> supportedGcmTagLength() {
		return GCM_TAG_LENGTHS;
	}

	public static boolean isGCM(CryptMode cryptMode) {
		return cryptMode == CryptMode.GCM;
	}
}
