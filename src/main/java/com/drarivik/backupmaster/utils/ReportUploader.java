package com.drarivik.backupmaster.utils;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Sends crash report zips to the crash server. The server's address is the setting
 * "server_url" of the preferences "crash_report", by default R.string.crash_server_url.
 */
public final class ReportUploader {

	public static final String PREFS_NAME = "crash_report";
	public static final String KEY_SERVER_URL = "server_url";

	/**
	 * The server's base address, ending with a slash.
	 */
	public static String getServerUrl(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
				.getString(KEY_SERVER_URL, context.getString(R.string.crash_server_url));
	}

	/**
	 * Posts the zip's bytes under the given name; true only when the server answered 200.
	 */
	public static boolean upload(String name, File zip) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(getServerUrl(BackupMasterApplication.getInstance())
					+ "dump/upload.php?name=" + URLEncoder.encode(name, "UTF-8"));
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(30000);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/zip");
			conn.setFixedLengthStreamingMode(zip.length());

			OutputStream out = conn.getOutputStream();
			InputStream in = new FileInputStream(zip);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
				}
			} finally {
				in.close();
				out.close();
			}
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
