/*
 * Hashes a string's bytes with MD5 and returns the digest as 32 lowercase hex characters.
 */
package cn.cymevik.mt.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {

	/**
	 * 小写十六进制MD5
	 */
	public static String mD5(String str) throws NoSuchAlgorithmException {
		byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes());
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// OR-ing with 0x100 forces three hex digits, and dropping the first one keeps any
			// leading zero. For example, 0x0c gives "10c" and then "0c".
			sb.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
		}
		return sb.toString();
	}
}
