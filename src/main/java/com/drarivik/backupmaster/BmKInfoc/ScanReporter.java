/*
 * Collects timing, size and count figures for one scan and sends them as the "bm_backup_scan"
 * event. Callers set the public startTime and endTime, call computeScanTime, add bulk sizes and
 * counts, then call report. report first marks the first scan in the "kinfoc" preferences, then
 * sends only when there is elapsed time or a byte total, and after sending resets the per-scan
 * fields, including both times.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.utils.PrefsUtils;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

public final  class ScanReporter{

	public static ScanReporter instance = new ScanReporter();
	
	public static ScanReporter getInstance(){
		return instance;
	}
	
	//private field
	private Context context = null;
	private DeviceInfo deviceInfo = DeviceInfo.getInstance();
	private boolean initialized = false;

	boolean firstTime = false;
	boolean scanFinished = false;

	long scanTime = 0;

	public long startTime = 0;
	public long endTime = 0;

	long bulkBytes = 0;
	int gameAppCount = 0;
	long gameAppBulk = 0;
	int appCount = 0;
	long appBulk = 0;
	int contactCount = 0;
	int messagesCount = 0;
	byte clickCount = 0;
	
	//private functions
	private ScanReporter(){
		context = BackupMasterApplication.appContext;
	}
	
	//public functions
	public final void setScanFinished(boolean val){
		scanFinished = val;
	}
	
	public final void computeScanTime(){
		// Meaningful only once both startTime and endTime are set; report divides the result by
		// 1000.
		scanTime = endTime - startTime;
	}
	
	public final void addBulkBytes(long val){
		bulkBytes += val;
	}
	
	public final void incGameAppCount(){
		++gameAppCount;
	}
	
	public final void addGameAppBulk(long val){
		gameAppBulk += val;
	}
	
	public final void setClickCount(int count){
		// Narrowed to a byte, so counts above 127 wrap; for example 130 is stored as -126.
		clickCount = (byte)count;
	}
	
	public final void addAppBulk(long val){
		appBulk += val;
	}
	
	public final void incAppCount(){
		++appCount;
	}
	
	public final void setContactCount(int val){
		contactCount = val;
	}
	
	public final void setMessagesCount(int val){
		messagesCount = val;
	}
	
	public final void report(){
		
		SharedPreferences pref = context.getSharedPreferences(
				"kinfoc", Context.MODE_PRIVATE);
		// The flag defaults to true, so the first report with no stored flag sees true; it is then
		// set to false whether or not this call goes on to send the event.
		firstTime = pref.getBoolean("isFirstScan", true);
		if(true == firstTime){
			SharedPreferences.Editor editor = pref
					.edit();
			editor.putBoolean("isFirstScan", false);
			PrefsUtils.save(editor);
		}

		// Sent only when scan time or total bytes is nonzero, so app counts alone do not trigger
		// it; a skipped call keeps its fields for the next one.
		if ( (0 != ( scanTime | bulkBytes) )){
			Map<String, String> content = new HashMap<String,String>();
			content.put("first_time", 			(firstTime ? 1 : 0) + "");
			content.put("finish_scan", 			(scanFinished ? 1 : 0) + "");
			content.put("scan_time",				( scanTime / 1000 ) + "");
			content.put("bulk",						( bulkBytes / 1048576L ) + "");
			content.put("inst_app_count",			appCount + "");
			// Each bulk figure uses integer division by 1048576, so for example 3,145,728 bytes
			// becomes 3.
			content.put("inst_app_bulk",			( appBulk / 1048576L ) + "");
			content.put("inst_gameapp_count",		gameAppCount + "");
			content.put("inst_gameapp_bulk",		( gameAppBulk / 1048576L) + "");
			content.put("contact_count",			contactCount + "");
			content.put("messages_count",			messagesCount + "");
			content.put("click",					(int)clickCount + "");
			content.put("uptime",  		(System.currentTimeMillis() / 1000) + "");
			
			KInfocClient.report(content, "bm_backup_scan", false);
			
			//initialize
			firstTime = false;
			scanFinished = false;
			scanTime = 0;
			startTime = 0;
			endTime = 0;
			bulkBytes = 0;
			appCount = 0;
			appBulk = 0;
			gameAppCount = 0;
			gameAppBulk = 0;
			contactCount = 0;
			messagesCount = 0;
			clickCount = 0;

		}
	}
}
