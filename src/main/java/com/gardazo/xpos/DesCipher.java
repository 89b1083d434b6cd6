/*
 * Encrypts and decrypts with DES in ECB mode without padding, building the key from the first
 * eight bytes of the given key array and running one doFinal over the whole message. The message
 * length must be a multiple of eight. Any exception, such as a key shorter than eight bytes or a
 * bad message length, is printed to standard error and turns into a null result.
 */
package com.gardazo.xpos;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesCipher {
	public static byte[] encrypt(byte[] key, byte[] message) {
		try {
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, securekey, sr);
			byte[] result = cipher.doFinal(message);
			return result;
		} catch (Exception e) {
			System.err.println("DES算法，加密数据出错!");
			e.printStackTrace();
		}
		// Reached only after an exception, so callers must check for null.
		return null;
	}

	public static byte[] decrypt(byte[] key, byte[] message) {
		try {
			SecureRandom sr = new SecureRandom();
			DESKeySpec dks = new DESKeySpec(key);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey securekey = keyFactory.generateSecret(dks);
			Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, securekey, sr);
			byte[] result = cipher.doFinal(message);
			return result;
		} catch (Exception e) {
			System.err.println("DES算法，解密出错。");
			e.printStackTrace();
		}
		return null;
	}

}
