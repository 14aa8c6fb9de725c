package com.acme.timebox.net;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES (DESede/ECB/PKCS5Padding) of the request and reply bodies, Base64 without line breaks so that the
 * cipher text is plain ASCII; the backend uses the same key.
 */
public class ThreeDes {

	private static final String ALGORITHM = "DESede/ECB/PKCS5Padding";
	private static final byte[] KEY = "TimeBox.acme.com-3DESkey".getBytes(StandardCharsets.US_ASCII);

	private static Cipher cipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance(ALGORITHM);
		cipher.init(mode, new SecretKeySpec(KEY, "DESede"));
		return cipher;
	}

	public static String encryptString(String plain) {
		try {
			byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(plain.getBytes(StandardCharsets.UTF_8));
			return java.util.Base64.getEncoder().encodeToString(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Returns null when the text is not a cipher text of this key. */
	public static String decryptString(String encrypted) {
		try {
			byte[] data = java.util.Base64.getDecoder().decode(encrypted.trim());
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(data), StandardCharsets.UTF_8);
		} catch (Exception e) {
			return null;
		}
	}

	/** Lowercase hex MD5 of the bytes. */
	public static String encryptMd5(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
