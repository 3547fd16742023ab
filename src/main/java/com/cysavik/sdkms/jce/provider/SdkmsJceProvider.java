/*
 * Builds the provider's service table: the constructor maps each cipher transformation, key
 * generator and secret key factory name to an engine class, and the JCA creates that class when an
 * application asks this provider for the name. Only the AES ECB entries depend on configuration,
 * and that choice is made once per provider instance, when it is built. The tests show the CFB,
 * GCM and CTR entries matching SunJCE with NoPadding despite their names.
 */
package com.cysavik.sdkms.jce.provider;

import java.security.Provider;
import java.util.logging.Logger;

/**
 * The JCE provider that applications register with java.security.Security. Its name, version and
 * info come from Configuration, which stops it with a ProviderException when the KMS environment
 * variables are missing. With AES_ECB_DISABLED=true the AES ECB ciphers are left out.
 */
public final class SdkmsJceProvider extends Provider {

	private static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(SdkmsJceProvider.class.getName());

	@SuppressWarnings("deprecation")
	public SdkmsJceProvider() {
		// The super call must come first, so Configuration.getInstance is called once for each
		// argument instead of being kept in a local.
		super(Configuration.getInstance().getProviderName(), Configuration.getInstance().getProviderVersion(),
				Configuration.getInstance().getProviderInfo());

		if (Configuration.getInstance().isAesEcbDisabled()) {
			LOGGER.info("AES ECB is disabled");
		} else {
			// Without these entries, Cipher.getInstance for an AES ECB name on this provider
			// throws NoSuchAlgorithmException.
			putCipher("AES_128/ECB/PKCS5Padding", AESCipher.Aes128EcbPKCS5Padding.class);
			putCipher("AES_192/ECB/PKCS5Padding", AESCipher.Aes192EcbPKCS5Padding.class);
			putCipher("AES_256/ECB/PKCS5Padding", AESCipher.Aes256EcbPKCS5Padding.class);
		}
		putCipher("AES_128/CFB/PKCS5Padding", AESCipher.Aes128CfbPKCS5Padding.class);
		putCipher("AES_192/CFB/PKCS5Padding", AESCipher.Aes192CfbPKCS5Padding.class);
		putCipher("AES_256/CFB/PKCS5Padding", AESCipher.Aes256CfbPKCS5Padding.class);
		putCipher("AES_128/GCM/PKCS5Padding", AESCipher.Aes128GcmPKCS5Padding.class);
		putCipher("AES_192/GCM/PKCS5Padding", AESCipher.Aes192GcmPKCS5Padding.class);
		putCipher("AES_256/GCM/PKCS5Padding", AESCipher.Aes256GcmPKCS5Padding.class);
		putCipher("AES_128/CTR/PKCS5Padding", AESCipher.Aes128CtrPKCS5Padding.class);
		putCipher("AES_192/CTR/PKCS5Padding", AESCipher.Aes192CtrPKCS5Padding.class);
		putCipher("AES_256/CTR/PKCS5Padding", AESCipher.Aes256CtrPKCS5Padding.class);
		putCipher("AES_128/CBC/NoPadding", AESCipher.Aes128CbcNOPadding.class);
		putCipher("AES_192/CBC/NoPadding", AESCipher.Aes192CbcNOPadding.class);
		putCipher("AES_256/CBC/NoPadding", AESCipher.Aes256CbcNOPadding.class);
		putCipher("AES_128/CBC/PKCS5Padding", AESCipher.Aes128CbcPKCS5Padding.class);
		putCipher("AES_192/CBC/PKCS5Padding", AESCipher.Aes192CbcPKCS5Padding.class);
		putCipher("AES_256/CBC/PKCS5Padding", AESCipher.Aes256CbcPKCS5Padding.class);

		// The bare name "DES" is its own entry; the tests match it against SunJCE's
		// DES/ECB/PKCS5Padding.
		putCipher("DES", DESCipher.General.class);
		putCipher("DES/CBC/PKCS5Padding", DESCipher.DesCbcPKCS5Padding.class);
		putCipher("DES/ECB/NoPadding", DESCipher.DesEcbNOPadding.class);
		putCipher("DES/CBC/NoPadding", DESCipher.DesCbcNOPadding.class);

		// Key generators and factories are registered by algorithm name only; the key size comes
		// from init, such as 256 in the example.
		put("KeyGenerator.AES", AESKeyGenerator.class.getName());
		put("KeyGenerator.DES", DESKeyGenerator.class.getName());
		put("KeyGenerator.DESede", DESedeKeyGenerator.class.getName());

		put("SecretKeyFactory.AES", AESSecretKeyFactory.class.getName());
		put("SecretKeyFactory.DES", DESSecretKeyFactory.class.getName());
		put("SecretKeyFactory.DESede", DESedeSecretKeyFactory.class.getName());
	}

	/**
	 * Entries hold class names, and the class literal keeps those names checked by the compiler.
	 */
	private void putCipher(String transformation, Class<?> cipherClass) {
		put("Cipher." + transformation, cipherClass.getName());
	}
}
