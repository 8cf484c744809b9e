/*
 * Handles the install-referrer broadcast, splits its URL-decoded "referrer" extra into key/value
 * pairs and stores each pair in the "kinfoc_referral" preferences along with a timestamp. Any
 * exception while handling, including one from a null action, instead stores "error" under the key
 * "error".
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.drarivik.backupmaster.utils.PrefsUtils;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {

	public final static String[] utmKeys = new String[] { "utm_campaign",
			"utm_source", "utm_medium", "utm_term", "utm_content" };
	final Map<String, String> params = new HashMap<String, String>();

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Log.d("XXX", intent + "");
			if (intent != null) {
				String action = intent.getAction();
				if (action.equals("com.android.vending.INSTALL_REFERRER")) {
					String referrer = intent.getStringExtra("referrer");
					if (referrer != null) {
						// The whole string is decoded before it is split, so an encoded '&' or '='
						// inside a value turns into a separator.
						referrer = URLDecoder.decode(referrer, "UTF-8");
						// The map is a field reused across broadcasts, so it is emptied before
						// each parse.
						params.clear();
						String[] pairs = referrer.split("&");
						for (String pair : pairs) {
							// A pair without '=' or without a value is skipped. In "a=b=c" only
							// "b" is kept, and a repeated key keeps its last value.
							String[] keyValue = pair.split("=");
							if (keyValue.length < 2)
								continue;
							String key = keyValue[0];
							String value = keyValue[1];
							params.put(key, value);
						}
						saveReferrer(context, params);
					}
				}
			}
		} catch (Exception e) {
			SharedPreferences.Editor editor = context.getSharedPreferences("kinfoc_referral",
					Context.MODE_PRIVATE).edit();
			editor.putString("error", "error");
			PrefsUtils.save(editor);
		}
	}

	private static void saveReferrer(Context context, Map<String, String> params) {
		if (context == null || params == null)
			return;
		SharedPreferences.Editor editor = context.getSharedPreferences("kinfoc_referral",
				Context.MODE_PRIVATE).edit();
		// Keys saved by earlier referrers are not removed, so the stored set is the union of all
		// pairs ever saved, each key holding its newest value.
		for (String k : params.keySet()) {
			String v = params.get(k);
			if (v != null) {
				editor.putString(k, v);
			}
		}
		editor.putLong("date", System.currentTimeMillis());
		PrefsUtils.save(editor);

	}

}
