package com.dalbemex.danke.reminder.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {

	/**
	 * MD5 of the file's bytes as 32 lower-case hex digits, or null when the file cannot be read.
	 */
	public static String md5Hex(File file) {
		MessageDigest md = md5();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				md.update(buf, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			FileUtil.close(in);
		}
		return toHex(md.digest());
	}

	/**
	 * MD5 of the bytes as 32 lower-case hex digits.
	 */
	public static String md5Hex(byte[] data) {
		return toHex(md5().digest(data));
	}

	private static MessageDigest md5() {
		try {
			return MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String toHex(byte[] digest) {
		StringBuilder sb = new StringBuilder(digest.length * 2);
		for (byte b : digest) {
			sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
		}
		return sb.toString();
	}
}
