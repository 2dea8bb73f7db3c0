package com.dalbemex.danke.reminder.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

public class FileUtil {

	/**
	 * Deletes the file at path; a null path or a missing file does nothing.
	 */
	public static void deleteFile(String path) {
		if (path != null) {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Creates the directory, with its parents, when it does not exist yet.
	 */
	public static void isExistDirectory(String path) {
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	/**
	 * Moves file to newPath, replacing what is there. Falls back to copy and delete when a plain
	 * rename is refused (e.g. across file systems). Returns whether the file now lies at newPath.
	 */
	public static boolean reNameToNewFile(File file, String newPath, Context context) {
		if (file == null || !file.exists()) {
			return false;
		}
		File newFile = new File(newPath);
		File parent = newFile.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		if (newFile.exists()) {
			newFile.delete();
		}
		if (file.renameTo(newFile)) {
			return true;
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(file);
			out = new FileOutputStream(newFile);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			close(in);
			close(out);
		}
		file.delete();
		return true;
	}

	/**
	 * The whole file as bytes, or null when it cannot be read.
	 */
	public static byte[] readByte(File file) {
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			return readAll(in);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			close(in);
		}
	}

	/**
	 * Writes the bitmap as PNG to path, creating the parent directory if needed.
	 */
	public static void saveBitmap(Bitmap bitmap, String path) {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.flush();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			close(out);
		}
	}

	public static void close(Closeable stream) {
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Opens the file with the app that handles its type (an .apk goes to the package installer).
	 * name is the display name of what was downloaded and titles the chooser.
	 */
	public static void openFile(Context context, File file, String name) {
		String ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
		String type = "apk".equalsIgnoreCase(ext) ? "application/vnd.android.package-archive"
				: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.fromFile(file), type == null ? "*/*" : type);
		Intent chooser = Intent.createChooser(intent, name);
		chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(chooser);
	}

	/**
	 * Fetches url with the given HTTP method ("get") and returns the response body as UTF-8 text.
	 * params, when given, are added to the query string.
	 */
	public static String getHtml(String url, Map<String, String> params, String method) throws IOException {
		StringBuilder address = new StringBuilder(url);
		if (params != null) {
			for (Map.Entry<String, String> e : params.entrySet()) {
				address.append(address.indexOf("?") < 0 ? '?' : '&');
				address.append(Uri.encode(e.getKey())).append('=').append(Uri.encode(e.getValue()));
			}
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(address.toString()).openConnection();
		InputStream in = null;
		try {
			conn.setRequestMethod(method.toUpperCase());
			conn.setConnectTimeout(30 * 1000);
			conn.setReadTimeout(30 * 1000);
			in = conn.getInputStream();
			return new String(readAll(in), "UTF-8");
		} finally {
			close(in);
			conn.disconnect();
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = in.read(buf)) != -1) {
			bos.write(buf, 0, n);
		}
		return bos.toByteArray();
	}
}
