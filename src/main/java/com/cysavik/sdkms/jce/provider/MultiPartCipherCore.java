/*
 * Runs a symmetric operation in several calls to the KMS, which is started by the first update or
 * doFinal rather than by init. Each update sends its bytes and returns what the KMS gives back,
 * and doFinal adds the KMS's last output. The state string returned by each call must be sent with
 * the next one, so calls on one instance must stay in order. doFinal clears that state whether or
 * not it succeeds.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.v1.model.MultiPartResponse;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;

import javax.crypto.ShortBufferException;

/**
 * Works in several parts: the first update after init starts the operation at the KMS, and each
 * update returns at once the output that the KMS gives back. The padding is done by the KMS. Wrap
 * and unwrap stay single-part.
 */
public class MultiPartCipherCore extends CipherCore {

	/**
	 * The same object is also given to the superclass; this typed reference reaches the multi-part
	 * calls.
	 */
	private final MultiPartSymmetricCrypt multiPartCrypt;

	// state of the operation at the KMS; null until it is started
	private String state;

	public MultiPartCipherCore(MultiPartSymmetricCrypt multiPartCrypt, int blkSize) {
		super(multiPartCrypt, blkSize);
		this.multiPartCrypt = multiPartCrypt;
	}

	/**
	 * A new init drops an unfinished operation.
	 */
	@Override
	void init(int opmode, Key key, AlgorithmParameterSpec params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		// Cleared before super.init, so an init that throws still leaves no earlier operation to
		// continue.
		state = null;
		super.init(opmode, key, params);
	}

	@Override
	public byte[] update(byte[] input, int inputOffset, int inputLen) {
		// Only the first update starts the operation; later updates reuse the state it returned.
		start();
		MultiPartResponse response = multiPartCrypt.update(decrypting, state,
				Arrays.copyOfRange(input, inputOffset, inputOffset + inputLen));
		// The next call must send the state from this response, not an earlier one.
		state = response.getState();
		return response.getOutput();
	}

	@Override
	int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
			throws ShortBufferException {
		byte[] blob = update(input, inputOffset, inputLen);
		// The KMS has taken the input already, so a short output buffer loses this output.
		if ((output.length - outputOffset) < blob.length) {
			throw new ShortBufferException("output buffer is too short");
		}
		System.arraycopy(blob, 0, output, outputOffset, blob.length);
		return blob.length;
	}

	@Override
	byte[] doFinal(byte[] input, int inputOffset, int inputLen) {
		try {
			// Null or empty input sends no update, so doFinal() after two 32-byte updates sends
			// only the final request and head stays empty.
			byte[] head = ((input != null) && (inputLen > 0)) ? update(input, inputOffset, inputLen) : new byte[0];
			// Starts the operation here when no update ran, so doFinal alone still makes the init
			// and final calls.
			start();
			byte[] tail = multiPartCrypt.doFinal(decrypting, state);
			// Output is head followed by tail: 32 bytes from the update and 16 from final give 48.
			byte[] output = Arrays.copyOf(head, head.length + tail.length);
			System.arraycopy(tail, 0, output, head.length, tail.length);
			return output;
		} finally {
			// Cleared in finally, so a failed call also leaves the core ready to start a new
			// operation.
			state = null;
			resetFields();
		}
	}

	/**
	 * Validates parameters and starts the KMS operation at most once per operation, with the key,
	 * mode and IV set by init.
	 */
	private void start() {
		if (state == null) {
			validateParameters();
			state = multiPartCrypt.init(decrypting, getKeyDescriptor(), getCryptMode(), getIv());
		}
	}
}
