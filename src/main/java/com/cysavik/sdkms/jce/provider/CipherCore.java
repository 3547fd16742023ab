/*
 * Buffers the data for one cipher operation and sends it to the key service in a single
 * SymmetricCrypt request when doFinal, wrap or unwrap runs. Callers set the mode and padding
 * first, then call init with an SdkmsKey and optional IV or GCM parameters, then updateAAD and
 * update, and finally doFinal, wrap or unwrap. doFinal chooses client-side padding, builds an
 * encrypt or decrypt request from the key ID, IV, tag length and AAD, and then clears the
 * per-operation fields. After a GCM doFinal, data is refused until init runs again. GCM encryption
 * init rejects the IV and key ID pair that the previous GCM init used.
 */
package com.cysavik.sdkms.jce.provider;

import com.cysavik.sdkms.jce.provider.service.SdkmsCipher;
import com.cysavik.sdkms.jce.provider.service.SdkmsKeyService;
import com.cysavik.sdkms.jce.provider.service.SymmetricCrypt;
import com.cysavik.sdkms.jce.provider.util.ProviderConstants;
import com.cysavik.sdkms.v1.model.CipherMode;
import com.cysavik.sdkms.v1.model.CryptMode;
import com.cysavik.sdkms.v1.model.DecryptRequestEx;
import com.cysavik.sdkms.v1.model.EncryptRequestEx;
import com.cysavik.sdkms.v1.model.KeyObject;
import com.cysavik.sdkms.v1.model.ObjectType;
import com.cysavik.sdkms.v1.model.SobjectDescriptor;
import com.cysavik.sdkms.v1.model.UnwrapKeyRequestEx;
import com.cysavik.sdkms.v1.model.WrapKeyRequestEx;

import java.io.ByteArrayOutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;

public class CipherCore {

	private static final Logger LOGGER = Logger.getLogger(CipherCore.class.getName());

	/**
	 * setPadding checks the upper-cased padding name against this list.
	 */
	private static final List<String> supportedPadding = Arrays.asList("NOPADDING", "PKCS5PADDING", "OAEPPADDING");
	/**
	 * init rejects every other opmode, including the private and public key types.
	 */
	private static final List<Integer> supportedOperation = Arrays.asList(Cipher.ENCRYPT_MODE, Cipher.DECRYPT_MODE,
			Cipher.UNWRAP_MODE, Cipher.WRAP_MODE);
	/**
	 * In these modes padding is added and removed here, not by the service; switchCryptMode turns
	 * CBC into CBCNOPAD so that CBC falls under this rule.
	 */
	private static final List<CryptMode> clientSidePaddingModes = Arrays.asList(CryptMode.CBCNOPAD, CryptMode.ECB);
	// ivs, aads are meant for single use
	private ByteArrayOutputStream accumulatedBytes = new ByteArrayOutputStream();
	private ByteArrayOutputStream accumulatedAAD = new ByteArrayOutputStream();

	private CryptMode cryptMode;

	private CipherMode cipherMode;

	private String paddingRaw;

	private int blockSize;

	private byte[] ivBytes;

	/**
	 * Unlike the fields cleared by resetFields, lastIvBytes and lastKeyId survive across
	 * operations so the GCM IV-reuse check can compare against the previous init.
	 */
	private byte[] lastIvBytes;

	private String lastKeyId;

	/**
	 * doFinal sets this after a GCM operation, and update and doFinal throw while it is set; init
	 * clears it through resetFields.
	 */
	private boolean requireReInit = false;

	// in bits
	private Integer tagLength;

	/**
	 * Taken from the key in init and cleared by resetFields, so a non-RSA validateParameters fails
	 * unless init has run since the last doFinal.
	 */
	private Integer keySize;

	// differentiate between Encryption and Decryption Operations

	protected boolean decrypting = false;

	private SymmetricCrypt symmetricCrypt;

	private SobjectDescriptor keyDescriptor;

	/**
	 * blkSize sets the required IvParameterSpec length, the padding block and the extra bytes
	 * added in getOutputSize.
	 */
	public CipherCore(SymmetricCrypt symmetricCrypt, int blkSize) {
		this.blockSize = blkSize;
		this.symmetricCrypt = symmetricCrypt;
	}

	void init(int opmode, Key key, AlgorithmParameterSpec params) throws InvalidKeyException, InvalidAlgorithmParameterException {

		if (!supportedOperation.contains(opmode)) {
			throw new InvalidAlgorithmParameterException(
					String.format("Unsupported Operation: %d. Supported Operation are %s", opmode, supportedOperation.toString()));
		}

		// Clears the previous operation's buffers, IV and tag length before the new key and
		// parameters are read.
		resetFields();

		// Wrap counts as encryption and unwrap as decryption, which decides whether padding is
		// removed and whether the GCM IV-reuse check applies.
		decrypting = (opmode == Cipher.DECRYPT_MODE) || (opmode == Cipher.UNWRAP_MODE);

		keyDescriptor = new SobjectDescriptor();

		KeyObject keyObject = toKeyObject(key);
		keyDescriptor.setKid(keyObject.getKid());
		this.keySize = keyObject.getKeySize();

		// Without parameters ivBytes stays null, so validateParameters later accepts only ECB or
		// RSA.
		if (params == null) {
			return;
		}

		if ((params instanceof GCMParameterSpec) || (params instanceof IvParameterSpec)) {
			if (params instanceof GCMParameterSpec) {
				ivBytes = ((GCMParameterSpec) params).getIV();
				tagLength = ((GCMParameterSpec) params).getTLen();
				if (!SdkmsCipher.isValidTagLength(this.tagLength)) {
					throw new InvalidAlgorithmParameterException(
							"Unsupported Tag Length value. It must be one of " + SdkmsCipher.supportedGcmTagLength());
				}
				String keyId = keyDescriptor.getKid();
				// Encrypting twice with the same key ID and IV, for example two inits with the
				// same 12-byte IV, throws here; decryption may reuse an IV.
				requireReInit = (Arrays.equals(ivBytes, this.lastIvBytes)) && (keyId.equals(lastKeyId)) && (!decrypting);
				if (requireReInit) {
					throw new InvalidAlgorithmParameterException("Cannot reuse iv for GCM encryption");
				}
				// Recorded on decryption as well, so a decrypt init also changes which pair the
				// next encryption must avoid.
				this.lastIvBytes = ivBytes;
				this.lastKeyId = keyId;
			} else {
				ivBytes = ((IvParameterSpec) params).getIV();
				// With a 16-byte block size an 8-byte IV is rejected here.
				if ((ivBytes == null) || (ivBytes.length != blockSize)) {
					throw new InvalidAlgorithmParameterException("Wrong IV length: must be " + blockSize + " bytes long");
				}
				requireReInit = false;
			}

		} else {
			throw new InvalidAlgorithmParameterException("Unsupported parameters: " + params);
		}
	}

	void init(int opmode, Key key) throws InvalidKeyException {
		try {
			// With null parameters the only exception the three-argument init can raise is the
			// unsupported-opmode one, which is rethrown unchecked.
			init(opmode, key, (AlgorithmParameterSpec) null);
		} catch (InvalidAlgorithmParameterException e) {
			LOGGER.log(Level.FINE, e.getMessage(), e);
			throw new ProviderException(e.getMessage());
		}
	}

	void init(int opmode, Key key, java.security.AlgorithmParameters params)
			throws InvalidKeyException, InvalidAlgorithmParameterException {
		if (params == null) {
			init(opmode, key);
			return;
		}
		AlgorithmParameterSpec paramSpec = null;
		try {
			// cryptMode must already be set with setCryptMode; GCM and CCM expect GCMParameterSpec
			// and every other mode expects IvParameterSpec.
			if ((cryptMode == CryptMode.GCM) || (cryptMode == CryptMode.CCM)) {
				paramSpec = params.getParameterSpec(GCMParameterSpec.class);
			} else {
				paramSpec = params.getParameterSpec(IvParameterSpec.class);
			}
		} catch (InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException("Invalid Algorithm parameter type expected GCM or IV");
		}
		init(opmode, key, paramSpec);

	}

	/**
	 * The input is only buffered here, so there is no output yet and null is returned.
	 */
	public byte[] update(byte[] input, int inputOffset, int inputLen) {
		if (this.requireReInit) {
			throw new IllegalStateException("Must use either different key or iv for GCM encryption");
		}
		this.accumulatedBytes.write(input, inputOffset, inputLen);
		return null;
	}

	/**
	 * The output buffer is left untouched and 0 is reported, because all output comes from
	 * doFinal.
	 */
	int update(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		update(input, inputOffset, inputLen);
		return 0;
	}

	byte[] doFinal(byte[] input, int inputOffset, int inputLen) {
		if (this.requireReInit) {
			throw new IllegalStateException("Must use either different key or iv for GCM encryption");
		}
		// PKCS5Padding is used unless the padding is NOPADDING; either is applied only when
		// isPaddingRequired is true.
		IPadding padding = new PKCS5Padding(getBlockSize());
		if ("NOPADDING".equalsIgnoreCase(this.paddingRaw)) {
			padding = new NoPadding(getBlockSize());
		}

		validateParameters();

		// we do not support No padding mode with pkcs5 padding logic. In case of
		// encryption we will append the padding block and will switch the CryptMode to
		// specific no padding mode example CBCNOPAD, ECB etc.
		// In case of Decryption, we will call decrypt with NoPadding CryptMode like
		// CBCNOPAD, ECB and then do pkcs5 unpadding. We do not do this block
		// when padding is supported by underline framework for e.g. GCM
		switchCryptMode();

		byte[] cipher = null;
		try {
			// An empty or null input array is skipped, so only data collected by update is sent.
			if ((input != null) && (input.length > 0)) {
				this.accumulatedBytes.write(input, inputOffset, inputLen);
			}

			if (this.decrypting) {
				DecryptRequestEx decryptRequest = new DecryptRequestEx();
				decryptRequest.iv(this.ivBytes)
				.mode(cryptMode)
				.cipher(this.accumulatedBytes.toByteArray())
				.setKey(keyDescriptor);
				if (SdkmsCipher.isGCM(cryptMode)) {
					decryptRequest.ad(this.accumulatedAAD.toByteArray());
				}

				// tagLength may still be null when decrypting, because validateParameters requires
				// it only for encryption.
				byte[] output = symmetricCrypt.decrypt(tagLength, decryptRequest);

				// With a null padding setting, CBC runs as CBCNOPAD and PKCS5 padding is removed
				// here.
				if (!isPaddingRequired()) {
					return output;
				}

				return padding.unpad(output);

			} else {

				LOGGER.fine("Size of data before padding:" + this.accumulatedBytes.size());

				// appending padding bits
				if (isPaddingRequired()) {
					padding.pad(this.accumulatedBytes);
				}

				LOGGER.fine("Size of data after padding:" + this.accumulatedBytes.size());

				EncryptRequestEx encryptRequest = new EncryptRequestEx();
				encryptRequest.iv(this.ivBytes)
				.tagLen(getTagLength())
				.mode(cryptMode)
				.plain(this.accumulatedBytes.toByteArray())
				.setKey(keyDescriptor);
				if (SdkmsCipher.isGCM(cryptMode)) {
					encryptRequest.ad(this.accumulatedAAD.toByteArray());
				}

				cipher = symmetricCrypt.encrypt( encryptRequest);
			}
		} finally {
			// The finally block runs even when the service call throws, so the buffers and IV are
			// always cleared and init is needed before the next operation.
			resetFields();
			// This check sees the mode after switchCryptMode; only GCM blocks further update and
			// doFinal calls until init runs again.
			this.requireReInit = (cryptMode == CryptMode.GCM);
		}

		return cipher;

	}

	int doFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws ShortBufferException {
		byte[] blob = doFinal(input, inputOffset, inputLen);
		// The whole result is produced before the buffer is checked, so on a short buffer the
		// operation has already run and its fields have been cleared.
		if ((output.length - outputOffset) < blob.length) {
			LOGGER.severe("Cipher total number of bytes: " + blob.length);
			LOGGER.severe("OutputBuffer remaining number of bytes: " + (output.length - outputOffset));
			throw new ShortBufferException("output buffer is too short");
		}
		System.arraycopy(blob, 0, output, outputOffset, blob.length);
		return blob.length;
	}

	public void setCryptMode(String cryptMode) {
		// The same upper-cased name sets both enums, so the string must be valid for CryptMode and
		// for CipherMode.
		this.cryptMode = CryptMode.fromValue(cryptMode.toUpperCase());
		this.cipherMode = CipherMode.fromValue(cryptMode.toUpperCase());
	}

	public void setCryptMode(CryptMode cryptMode) {
		setCryptMode(cryptMode.toString());
	}

	public void setPadding(String padding) {
		if (padding == null) {
			return;
		}
		// The check ignores case, but the value is stored as given; doFinal compares it without
		// regard to case.
		if (!supportedPadding.contains(padding.toUpperCase())){
			throw new ProviderException(String.format("Unsupported padding %s. Supported paddings are %s", padding, supportedPadding.toString()));
		}
		this.paddingRaw = padding;
	}

	int getOutputSize(int inputLen) {
		// Example: with 10 buffered bytes, inputLen 6, tagLength 128 and blockSize 16, encryption
		// gives 10+6+128+16=160 and decryption gives 160-128=32.
		int tagLength = this.tagLength == null? 0: this.tagLength;
		int totalLength = this.accumulatedBytes.size() + inputLen + tagLength + this.blockSize;

		if (decrypting) {
			totalLength = totalLength - tagLength;
		}
		return totalLength;
	}

	public void updateAAD(byte[] src, int offset, int len) {
		// AAD collects across calls until doFinal or init clears it, and it is sent only in GCM
		// modes.
		this.accumulatedAAD.write(src, offset, len);

	}

	/**
	 * Uses the IV, tag length and AAD from init and does not clear them afterwards, unlike
	 * doFinal.
	 */
	public byte[] wrap(Key key) throws InvalidKeyException {
		validateParameters();

		SobjectDescriptor subject = new SobjectDescriptor();
		KeyObject keyObject = toKeyObject(key);
		subject.setKid(keyObject.getKid());
		LOGGER.fine("Key to be wrapped keyId: " + keyObject.getKid());
		LOGGER.fine("Key to be wrapped Algorithm: " + key.getAlgorithm());
		WrapKeyRequestEx wrapKeyRequest = new WrapKeyRequestEx();
		wrapKeyRequest.iv(this.ivBytes)
		.tagLen(this.tagLength)
		.mode(cryptMode)
		.subject(subject);
		wrapKeyRequest.setKey(keyDescriptor);
		if (SdkmsCipher.isGCM(cryptMode)) {
			wrapKeyRequest.ad(this.accumulatedAAD.toByteArray());
		}
		return symmetricCrypt.wrap(wrapKeyRequest);
	}

	public Key unwrap(byte[] wrappedKey, String wrappedKeyAlgorithm, int wrappedKeyType)
			throws InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException {
		validateParameters();
		UnwrapKeyRequestEx keyRequest = new UnwrapKeyRequestEx();
		ObjectType wrappedKeyalgo = SdkmsKeyService.toSDKMSAlgorithm(wrappedKeyAlgorithm);

		// Each unwrap stores the unwrapped key under a fresh random UUID name.
		String newNameForWrappedKey = UUID.randomUUID().toString();
		keyRequest.iv(this.ivBytes)
		.mode(cryptMode)
		.wrappedKey(wrappedKey)
		.objType(wrappedKeyalgo)
		.name(newNameForWrappedKey)
		.setKey(keyDescriptor);
		if (SdkmsCipher.isGCM(cryptMode)) {
			keyRequest.ad(this.accumulatedAAD.toByteArray());
		}

		LOGGER.info(String.format("Wrapped key Algorithm: %s and Type: %d", wrappedKeyAlgorithm, wrappedKeyType));

		KeyObject keyObject = symmetricCrypt.unwrap(getTagLength(), keyRequest);
		// The key is built as a public key only when wrappedKeyType is Cipher.PUBLIC_KEY.
		return SdkmsKeyService.getKeyFromKeyObject(keyObject, wrappedKeyType == Cipher.PUBLIC_KEY);
	}

	public byte[] getIv() {
		return ivBytes;
	}

	public Integer getTagLength() {
		return tagLength;
	}

	public String getPadding() {
		return this.paddingRaw;
	}

	public String getOperation() {
		return this.decrypting ? "Decryption" : "Encryption";
	}

	public Integer getKeySize() {
		// Returns 0 instead of null after resetFields or before init.
		return keySize == null ? 0 : keySize;
	}

	public CryptMode getCryptMode() {
		return cryptMode;
	}

	public CipherMode getCipherMode() {
		return cipherMode;
	}

	public int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}


	public SobjectDescriptor getKeyDescriptor() {
		return keyDescriptor;
	}


	java.security.AlgorithmParameters getParameters(String algorithmName) {

		// ECB takes no parameters
		if (this.cryptMode == CryptMode.ECB) {
			return null;
		}
		LOGGER.info(
				String.format("Generating default parameters for Algorithm: %s, mode: %s ", algorithmName, getCryptMode()));

		byte[] iv = this.getIv();
		// A generated IV is placed only in the returned parameters; ivBytes stays null until init
		// receives them.
		if (iv == null) {
			SecureRandom random = new SecureRandom();
			iv = new byte[this.blockSize];
			if (SdkmsCipher.isGCM(this.getCryptMode())) {
				iv = new byte[ProviderConstants.GCM_IV_LEN];
			}
			random.nextBytes(iv);
		}

		java.security.AlgorithmParameters params = null;
		AlgorithmParameterSpec spec = new IvParameterSpec(iv);
		if (SdkmsCipher.isGCM(this.getCryptMode())) {
			// GCM defaults to a 128-bit tag, and the parameters are looked up under the GCM mode
			// name instead of algorithmName.
			int tagLength = this.getTagLength() == null? 128: this.getTagLength();
			algorithmName = CryptMode.GCM.toString();
			spec = new GCMParameterSpec(tagLength, iv);
		}

		try {
			params = java.security.AlgorithmParameters.getInstance(algorithmName);
			params.init(spec);
		} catch (NoSuchAlgorithmException e) {
			LOGGER.log(Level.FINE, e.getMessage(), e);
			throw new ProviderException(String.format("Cannot find %s AlgorithmParameters implementation", algorithmName));
		} catch (InvalidParameterSpecException e) {
			LOGGER.log(Level.FINE, e.getMessage(), e);
			throw new ProviderException(e.getMessage());
		}
		return params;
	}

	/**
	 * RSA skips every check; ECB needs a mode and key size but no IV; the other modes also need an
	 * IV; GCM encryption also needs a tag length.
	 */
	protected void validateParameters() {
		if (this.symmetricCrypt.getAlgorithm() == ObjectType.RSA) {
			return;
		}
		if (cryptMode == null) {
			throw new ProviderException("Cipher mode is null");
		}
		if (this.keySize == null) {
			throw new ProviderException("key size is null");
		}

		if (cryptMode == CryptMode.ECB) {
			return;
		}
		if (SdkmsCipher.isGCM(this.getCryptMode())) {
			// AAD is optional in GCM; without updateAAD an empty AAD is sent.
			if (ivBytes == null) {
				throw new ProviderException("IV is mandatory parameter for crypt mode " + cryptMode);
			}
			if (!decrypting && tagLength == null) {
				throw new ProviderException("tag length is mandatory field " + cryptMode);
			}
		}
		// Reached by every non-ECB mode, GCM included, so the GCM IV check above and this one
		// carry the same rule.
		if (ivBytes == null) {
			throw new ProviderException("IV is mandatory parameter for crypt mode " + cryptMode);
		}
	}

	// convert JCE Key to KeyObject;
	private KeyObject toKeyObject(Key key) throws InvalidKeyException {
		if (key == null) {
			throw new InvalidKeyException("No Key given");
		}
		// Only SdkmsKey is accepted, and its key object is fetched by key ID through
		// SdkmsKeyService.
		if (key instanceof SdkmsKey) {
			return SdkmsKeyService.getKeyObject(((SdkmsKey) key).getKeyId());
		}
		throw new InvalidKeyException("Key is not a valid SDKMS Key");
	}

	protected void switchCryptMode() {

		// A null padding setting also counts as not PKCS5, so CBC switches to CBCNOPAD; the change
		// stays in cryptMode after doFinal.
		if (!"PKCS5PADDING".equalsIgnoreCase(this.paddingRaw) && this.cryptMode == CryptMode.CBC) {
			LOGGER.info(String.format("Switching Cipher mode from %s to %s", this.cryptMode, CryptMode.CBCNOPAD));
			// we don't support NoPadding mode; therefore crypto operation are done in
			// CBCNOPAD no padding mode.
			setCryptMode(CryptMode.CBCNOPAD);
		}
	}

	private boolean isPaddingRequired() {

		if (this.symmetricCrypt.getAlgorithm() == ObjectType.RSA) {
			return false;
		}

		// True only for CBCNOPAD and ECB; GCM and PKCS5 CBC leave padding to the service.
		return clientSidePaddingModes.contains(this.cryptMode);
	}

	// Reset the fields that are mandatory for each doFinal operation
	protected void resetFields() {
		// lastIvBytes, lastKeyId, cryptMode, padding and keyDescriptor are left as they are.
		this.accumulatedAAD.reset();
		this.accumulatedBytes.reset();
		this.ivBytes = null;
		this.tagLength = null;
		this.requireReInit = false;
		this.keySize = null;
	}

}
