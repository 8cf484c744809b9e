/*
 * Holds a click count set by the caller and sends it with the current time as the "bm_backup_end"
 * event. report clears the count, so each report carries only the value set since the previous
 * one, or 0 if none was set.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

public final  class BackupEndReporter{

	public static BackupEndReporter instance = new BackupEndReporter();
	
	public static BackupEndReporter getInstance(){
		return instance;
	}
	
	//private field
	private Context context = null;
	private DeviceInfo infoHelper = DeviceInfo.getInstance();

	int clickCount = 0;
	
	//private functions
	private BackupEndReporter(){
		context = BackupMasterApplication.appContext;
	}
	
	//public functions
	public final void setClickCount(int val){
		clickCount = val;
	}
	
	public final void report(){
		Map<String, String> content = new HashMap<String,String>();
		content.put("click",  				clickCount + "");
		// Whole seconds since the epoch; integer division drops the millisecond remainder.
		content.put("uptime",  		(System.currentTimeMillis() / 1000) + "");
		KInfocClient.report(content, "bm_backup_end", false);
		
		clickCount = 0;
	}
}
