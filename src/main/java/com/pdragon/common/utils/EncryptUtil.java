package com.pdragon.common.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class EncryptUtil {

	/**
	 * 文件的MD5，小写十六进制
	 */
	public static String getFileMD5String(String path) throws IOException, NoSuchAlgorithmException {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(path)) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0; )
				md5.update(buf, 0, n);
		}
		StringBuilder sb = new StringBuilder();
		for (byte b : md5.digest())
			sb.append(String.format("%02x", b));
		return sb.toString();
	}
}
