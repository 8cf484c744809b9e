package com.drarivik.backupmaster.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drarivik.backupmaster.BackupMasterApplication;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a crash's dump-key query to the crash server. It runs in its own process, so the query
 * still goes out after the crashed process has quit.
 */
public class CrashReportService extends Service {

	/** The product id the crash server files this app's reports under. */
	private static final String PRODUCT_ID = "backupmaster";

	private static final String EXTRA_QUERY = "query";

	public static String getProductId() {
		return PRODUCT_ID;
	}

	/**
	 * Hands the full query URL to the service.
	 */
	public static void queryDumpKey(String query) {
		BackupMasterApplication app = BackupMasterApplication.getInstance();
		Intent intent = new Intent(app, CrashReportService.class);
		intent.putExtra(EXTRA_QUERY, query);
		app.startService(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final String query = (intent != null) ? intent.getStringExtra(EXTRA_QUERY) : null;
		if (query == null) {
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		new Thread() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(query).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(10000);
					conn.getResponseCode();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (conn != null) {
						conn.disconnect();
					}
					stopSelf(startId);
				}
			}
		}.start();
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
