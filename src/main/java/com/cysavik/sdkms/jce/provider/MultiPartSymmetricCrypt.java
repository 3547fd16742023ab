/*
 * Wraps the KMS's three-step encrypt and decrypt calls: each step posts a MultiPartRequest and
 * reads a MultiPartResponse. The state string that init or update returns is what the next update
 * or final must send. The direction only chooses the path, so one object serves both encrypting
 * and decrypting.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.service.SdkmsAPI;
import com.cysavik.sdkms.jce.provider.service.SymmetricCrypt;
import com.cysavik.sdkms.v1.model.CryptMode;
import com.cysavik.sdkms.v1.model.MultiPartRequest;
import com.cysavik.sdkms.v1.model.MultiPartResponse;
import com.cysavik.sdkms.v1.model.ObjectType;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;

/**
 * Adds the KMS's multi-part encrypt and decrypt calls: init, update and final. The KMS holds the
 * state of the operation between the calls.
 */
public class MultiPartSymmetricCrypt extends SymmetricCrypt {

	public MultiPartSymmetricCrypt(ObjectType algorithm) {
		super(algorithm);
	}

	/**
	 * Starts an operation and returns its state.
	 */
	public String init(boolean decrypting, SobjectDescriptor key, CryptMode mode, byte[] iv) {
		// Only the first step carries the key, mode and IV; later steps name the operation by
		// state alone.
		MultiPartRequest request = new MultiPartRequest().key(key).mode(mode).iv(iv);
		return call(decrypting, "init", request).getState();
	}

	/**
	 * Sends the next bytes; the response holds their output and the next state.
	 */
	public MultiPartResponse update(boolean decrypting, String state, byte[] data) {
		return call(decrypting, "update", new MultiPartRequest().state(state).data(data));
	}

	/**
	 * Ends the operation and returns the last output.
	 */
	public byte[] doFinal(boolean decrypting, String state) {
		// No data goes with the final step, so callers send their last bytes through update first.
		return call(decrypting, "final", new MultiPartRequest().state(state)).getOutput();
	}

	private static MultiPartResponse call(boolean decrypting, String step, MultiPartRequest request) {
		// decrypting true with step "update" gives /crypto/v1/decrypt/update; false with "init"
		// gives /crypto/v1/encrypt/init.
		String path = String.format("/crypto/v1/%s/%s", decrypting ? "decrypt" : "encrypt", step);
		return SdkmsAPI.call(path, request, MultiPartResponse.class);
	}
}
