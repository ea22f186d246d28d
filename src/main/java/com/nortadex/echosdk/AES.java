package com.nortadex.echosdk;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES for the stamp parameter "p" (EchossManager.encryptParams). AES-128/ECB/PKCS5Padding;
 * the key is the first 16 bytes of the UTF-8 key text (the Base64 signing-certificate hash,
 * zero-padded if shorter), and the cipher text is returned as lower-case hex, as the caller's
 * name keyHexString says and because the value goes out unencoded in a form body.
 */
class AES {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	static String encrypt(String plain, String key) throws Exception {
		// Arrays.copyOf cuts the key bytes to 16 or pads them with zero bytes, so AES-128 is
		// always used.
		SecretKeySpec spec = new SecretKeySpec(Arrays.copyOf(key.getBytes(UTF8), 16), "AES");
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, spec);
		// For example, 20 plain bytes pad to 32 cipher bytes, which are returned as 64 hex
		// characters.
		return SecureUtil.encode(cipher.doFinal(plain.getBytes(UTF8)));
	}
}
