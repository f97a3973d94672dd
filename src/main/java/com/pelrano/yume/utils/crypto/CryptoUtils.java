/*
 * Static helpers that turn strings into encoded or hashed text. They produce Base64 of the UTF-8
 * bytes, a per-character keyed scramble written out as decimals, Blowfish ciphertext returned as
 * Base64, and a password digest that chains Base64, MD5 and SHA-1.
 */
package com.pelrano.yume.utils.crypto;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class CryptoUtils {

    public static final String TAG = "com.pelrano.pyngo.utils.crypto.CryptoUtils";

	public static String getBase64(String str) {
		byte[] bytes = null;
		try {
			bytes = str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(TAG, e.getLocalizedMessage());
		}
		return new String(Base64.encodeBase64(bytes));
	}

	/**
	 * Index i walks str while k cycles through the positions of extraKey, wrapping to 0 after the
	 * last one. An empty extraKey makes charAt(0) throw.
	 */
	public static String getStringFromWobblingCharacters(String str,
			String extraKey) {
		StringBuilder result = new StringBuilder();
		for (int i = 0, k = 0; i < str.length(); i++, k++) {
			if (k > extraKey.length() - 1) {
				k = 0;
			}
			// the computed value is appended as a decimal number
			int character = str.charAt(i);
			char keyCharacter = extraKey.charAt(k);
			character = charForChar(character, keyCharacter, i);
			result.append(character);
		}
		return result.toString();
	}

	private static final int ASCII_OFFSET = 32;
	private static final int ASCII_MODULE = 256;

	/**
	 * Because the shifted operand is a long, only the low six bits of the shift amount (c+1)*i
	 * count. For c=65 at i=0, the even branch gives 65 + (0^0x11) = 82, then 82 % 224 + 32 = 114.
	 */
	private static final int charForChar(int c, int offset, int i) {
		long index = 0l;
		if (i % 2 == 0) {
			index = c + ((i ^ 0x11l) << (c + 1) * i);
		} else {
			index = c + ((i ^ 0xDl) << (c + 1) * i);
		}
		index = (index % (ASCII_MODULE - ASCII_OFFSET)) + ASCII_OFFSET;
		return (int) index;
	}

	/**
	 * Key and plaintext bytes come from the platform default charset, and mode and padding are the
	 * provider's defaults for "Blowfish". Any failure is logged and the method returns null.
	 */
	public static String encryptBlowfish(String to_encrypt, String strkey) {
		String sEncrypted = null;
		try {
			SecretKeySpec key = new SecretKeySpec(strkey.getBytes(), "Blowfish");
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// The cipher's bytes are no text: they are given in base 64, whole
			sEncrypted = new String(Base64.encodeBase64(cipher.doFinal(to_encrypt.getBytes())));
		} catch (Exception e) {
			Log.e(TAG, "Blowfish encryption failed", e);
		}

		return sEncrypted;
	}

	/**
	 * MD5-hashes the Base64 form of the password and hex-encodes it, then SHA-1-hashes that hex
	 * text. The result is 40 lowercase hex characters.
	 */
	public static String encryptPassword(String password) {
		String firstHash = new String(Hex.encodeHex(DigestUtils.md5(getBase64(password))));
		return new String(Hex.encodeHex(DigestUtils.sha1(firstHash)));
	}
}
