/*
 * Hashes the string's UTF-8 bytes through ThreeDes.encryptMd5; a null string throws
 * NullPointerException.
 */
package com.acme.timebox.utils;

import com.acme.timebox.net.ThreeDes;

import java.nio.charset.Charset;

public class MD5Util {

	/** 字符串(UTF-8)的MD5, 32位小写十六进制 */
	public static String getMD5Str(String str) {
		return ThreeDes.encryptMd5(str.getBytes(Charset.forName("UTF-8")));
	}
}
