/*
 * pad works on the buffer in place before encryption; unpad returns the bytes without padding
 * after decryption.
 */
package com.cysavik.sdkms.jce.provider;

import java.io.ByteArrayOutputStream;

/**
 * Client-side padding for the modes the KMS runs without padding. A refusal is a
 * ProviderException.
 */
public interface IPadding {

	void pad(ByteArrayOutputStream data);

	byte[] unpad(byte[] data);
}
