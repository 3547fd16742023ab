/*
 * Adds and strips PKCS5 padding on the client for the block size given to the constructor.
 */
package com.cysavik.sdkms.jce.provider;

import java.io.ByteArrayOutputStream;
import java.security.ProviderException;
import java.util.Arrays;

/**
 * PKCS5 padding: always adds 1 to blockSize bytes, each holding the number added.
 */
public class PKCS5Padding implements IPadding {

	private final int blockSize;

	public PKCS5Padding(int blockSize) {
		this.blockSize = blockSize;
	}

	@Override
	public void pad(ByteArrayOutputStream data) {
		// 37 bytes with blocks of 16: 37 % 16 = 5, so 11 bytes of value 11 make 48; 32 bytes get a
		// whole block of value 16.
		int count = blockSize - (data.size() % blockSize);
		for (int i = 0; i < count; i++) {
			data.write(count);
		}
	}

	@Override
	public byte[] unpad(byte[] data) {
		// Java bytes are signed, so a last byte above 127 reads as negative and fails count >= 1,
		// as does empty input with count 0.
		int count = data.length == 0 ? 0 : data[data.length - 1];
		boolean valid = (data.length % blockSize == 0) && (count >= 1) && (count <= blockSize);
		// Each of the last count bytes must equal count; the loop ends at the first mismatch.
		for (int i = data.length - count; valid && i < data.length; i++) {
			valid = data[i] == count;
		}
		if (!valid) {
			throw new ProviderException("Given final block not properly padded");
		}
		return Arrays.copyOf(data, data.length - count);
	}
}
