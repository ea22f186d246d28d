package com.nortadex.echosdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Digest helpers for EchossManager.encryptParams.
 * SHA-256, and lower-case hex text: the s/c values are sent unencoded in a form body
 * (NECStampService), so the text must hold no '+', '/', '=' or line breaks.
 */
class SecureUtil {
	/** 呼び出しごとに新しい SHA-256 MessageDigest を返す。 */
	static MessageDigest getDigest() {
		try {
			// A fresh instance is made per call, because a MessageDigest keeps state between
			// updates.
			return MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** バイト列を小文字の16進文字列にする。 */
	static String encode(byte[] bytes) {
		StringBuilder sb = new StringBuilder(bytes.length * 2);
		for (byte b : bytes) {
			// Masking maps byte -1 to 255, written "ff"; %02x writes 10 as "0a".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}
}
