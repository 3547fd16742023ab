/*
 * Checks on both sides that lengths are whole blocks of the given size and leaves the data
 * unchanged.
 */
package com.cysavik.sdkms.jce.provider;

import java.io.ByteArrayOutputStream;
import java.security.ProviderException;

/**
 * Adds nothing, and refuses data that is not a whole number of blocks.
 */
public class NoPadding implements IPadding {

	private final int blockSize;

	public NoPadding(int blockSize) {
		this.blockSize = blockSize;
	}

	@Override
	public void pad(ByteArrayOutputStream data) {
		checkWholeBlocks(data.size());
	}

	@Override
	public byte[] unpad(byte[] data) {
		checkWholeBlocks(data.length);
		return data;
	}

	private void checkWholeBlocks(int length) {
		// With a block size of 16, 48 bytes pass and 15 fail; 0 bytes pass, and unpad returns the
		// same array.
		if (length % blockSize != 0) {
			throw new ProviderException(
					String.format("Input length %d is not a multiple of the block size %d", length, blockSize));
		}
	}
}
