/*
 * Turns a hex string of ciphertext back into UTF-8 text: decrypt derives the AES key from the
 * seed, and toByte turns each pair of hex digits into one byte for the cipher.
 */
package com.drabedex.app;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES decryption of a hex string, with a key made from a seed.
 */
public class SimpleCrypto {

	public static String decrypt(String seed, String encrypted) throws Exception {
		byte[] key = MessageDigest.getInstance("SHA-256").digest(seed.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		// Only the first 16 of the digest's 32 bytes are used, so the key is AES-128.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"));
		return new String(cipher.doFinal(toByte(encrypted)), "UTF-8");
	}

	private static byte[] toByte(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		}
		return result;
	}
}
