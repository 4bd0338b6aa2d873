/*
 * Computes a file's MD5 as 32 lowercase hex digits, reading the file in 8 KB blocks. %032x
 * restores the leading zeros that BigInteger drops; for example, a digest whose first byte is 0x0a
 * still begins with 0a.
 */
package com.pdragon.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

	public static String getFileMD5String(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(path)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				md5.update(buf, 0, n);
		}
		return String.format("%032x", new BigInteger(1, md5.digest()));
	}
}
