/*
 * Registers the provider, has the KMS generate a 256-bit AES key, then encrypts a UTF-8 string in
 * CBC mode with a random IV and decrypts it again with the same key and IV.
 */
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import com.cysavik.sdkms.jce.provider.SdkmsJceProvider;

/**
 * The README's example: registers the provider, generates an AES key in the KMS, and encrypts and
 * decrypts a text with it.
 */
public class Example {

	public static void main(String[] args) throws Exception {
		Security.addProvider(new SdkmsJceProvider());
		// The lookup by "SDKMS" works only when Configuration gives that provider name; otherwise
		// getProvider returns null and getInstance refuses the null provider.
		Provider provider = Security.getProvider("SDKMS");

		KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", provider);
		keyGenerator.init(256);
		SecretKey key = keyGenerator.generateKey();

		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES_256/CBC/PKCS5Padding", provider);
		cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal("Hello from the KMS".getBytes(StandardCharsets.UTF_8));

		// Decryption needs the IV used for encryption, so the same random bytes are passed again.
		cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
		System.out.println(new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8));
	}
}
