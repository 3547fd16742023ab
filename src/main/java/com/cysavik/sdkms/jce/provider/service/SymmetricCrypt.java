/*
 * Posts single-part encrypt, decrypt, wrap and unwrap requests to the KMS through SdkmsAPI. On the
 * way out, a tag in the response is appended to the output. On the way in, GCM input is split so
 * that its last tagLength bits are sent as the tag.
 */
package com.cysavik.sdkms.jce.provider.service;

import com.cysavik.sdkms.v1.model.DecryptRequestEx;
import com.cysavik.sdkms.v1.model.DecryptResponse;
import com.cysavik.sdkms.v1.model.EncryptRequestEx;
import com.cysavik.sdkms.v1.model.EncryptResponse;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.ObjectType;
import com.cysavik.sdkms.v1.model.UnwrapKeyRequestEx;
import com.cysavik.sdkms.v1.model.WrapKeyRequestEx;
import com.cysavik.sdkms.v1.model.WrapKeyResponse;

import java.security.ProviderException;
import java.util.Arrays;

/**
 * Single-part symmetric operations in the KMS. In GCM the JCE output is the ciphertext followed by
 * the tag, while the KMS keeps the tag apart.
 */
public class SymmetricCrypt {

	private final ObjectType algorithm;

	public SymmetricCrypt(ObjectType algorithm) {
		this.algorithm = algorithm;
	}

	public ObjectType getAlgorithm() {
		return algorithm;
	}

	public byte[] encrypt(EncryptRequestEx request) {
		EncryptResponse response = SdkmsAPI.call("/crypto/v1/encrypt", request, EncryptResponse.class);
		return appendTag(response.getCipher(), response.getTag());
	}

	public byte[] decrypt(Integer tagLength, DecryptRequestEx request) {
		// Only GCM splits the input, so tagLength is not read in other modes and may be null
		// there.
		if (SdkmsCipher.isGCM(request.getMode())) {
			// With tagLength 96 and 62 input bytes, 50 go as cipher and 12 as tag.
			byte[][] parts = splitTag(request.getCipher(), tagLength);
			request.cipher(parts[0]).tag(parts[1]);
		}
		return SdkmsAPI.call("/crypto/v1/decrypt", request, DecryptResponse.class).getPlain();
	}

	public byte[] wrap(WrapKeyRequestEx request) {
		WrapKeyResponse response = SdkmsAPI.call("/crypto/v1/wrapkey", request, WrapKeyResponse.class);
		return appendTag(response.getWrappedKey(), response.getTag());
	}

	public KeyObject unwrap(Integer tagLength, UnwrapKeyRequestEx request) {
		if (SdkmsCipher.isGCM(request.getMode())) {
			byte[][] parts = splitTag(request.getWrappedKey(), tagLength);
			// Same split as in decrypt, applied to the wrapped key.
			request.wrappedKey(parts[0]).tag(parts[1]);
		}
		return SdkmsAPI.call("/crypto/v1/unwrapkey", request, KeyObject.class);
	}

	/**
	 * Splits the JCE's GCM output into the ciphertext and the last tagLength bits, the tag.
	 */
	private static byte[][] splitTag(byte[] sealed, Integer tagLength) {
		// tagLength is in bits; dividing by 8 gives bytes, so 128 removes the last 16.
		int length = sealed.length - tagLength / Byte.SIZE;
		// Input shorter than the tag, for example 10 bytes with a 96-bit tag, gives a negative
		// length and is refused before copying.
		if (length < 0) {
			throw new ProviderException("Input is shorter than the GCM tag");
		}
		// Both parts are new arrays; the input array is left unchanged.
		return new byte[][] { Arrays.copyOf(sealed, length), Arrays.copyOfRange(sealed, length, sealed.length) };
	}

	/**
	 * A null tag returns the output array itself; otherwise a new array holds the output and then
	 * the tag, e.g. 50 + 12 = 62 bytes.
	 */
	private static byte[] appendTag(byte[] output, byte[] tag) {
		if (tag == null) {
			return output;
		}
		byte[] sealed = Arrays.copyOf(output, output.length + tag.length);
		System.arraycopy(tag, 0, sealed, output.length, tag.length);
		return sealed;
	}
}
