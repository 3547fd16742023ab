/*
 * Key sizes of 16, 24 and 32 bytes are the 128, 192 and 256 bits in the AES transformation names.
 */
package com.cysavik.sdkms.jce.provider.util;

/**
 * Constants shared by the provider's engine classes.
 */
public final class ProviderConstants {

	// AES key sizes in bytes
	public static final int[] AES_KEYSIZES = { 16, 24, 32 };

	// length in bytes of a generated GCM IV
	public static final int GCM_IV_LEN = 12;

	private ProviderConstants() {
	}
}
