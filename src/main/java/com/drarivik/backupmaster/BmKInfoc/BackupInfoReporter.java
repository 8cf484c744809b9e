/*
 * Accumulates per-category counts for one backup run and sends them as the "bm_backup_info" event.
 * Categories such as contacts, SMS or wallpaper are set outright by their setters, so a later call
 * replaces an earlier value, while the game and app selected and error counters grow by one on
 * each inc call. report sends all thirteen values as decimal strings and then zeroes every one of
 * them, so the next run starts from nothing.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

public final  class BackupInfoReporter{

	public static BackupInfoReporter instance = new BackupInfoReporter();
	
	public static BackupInfoReporter getInstance(){
		return instance;
	}
	
	//private field
	private Context context = null;
	private DeviceInfo deviceInfo = DeviceInfo.getInstance();
	int contactsCount = 0;
	int smsCount = 0;
	int callLogCount = 0;
	int bookmarkCount = 0;
	int alarmCount = 0;
	int wifiCount = 0;
	int desktopCount = 0; //桌面
	int ringtoneCount = 0;
	int wallpaperCount = 0; //壁纸
	int gameSelCount = 0;
	int gameErrCount = 0;
	int appSelCount = 0;
	int appErrCount = 0;
	
	//private functions
	private BackupInfoReporter(){
		context = BackupMasterApplication.appContext;
	}
	
	//public functions
	public final void setContacts(int val){
		contactsCount = val;
	}
	
	public final void setSms(int val){
		smsCount = val;
	}
	
	public final void setCallLog(int val){
		callLogCount = val;
	}
	
	public final void setBookmark(int val){
		bookmarkCount = val;
	}
	
	public final void setAlarm(int val){
		alarmCount = val;
	}
	
	public final void setWifi(int val){
		wifiCount = val;
	}
	
	public final void setDesktop(int val){
		desktopCount = val;
	}
	
	public final void setRingtone(int val){
		ringtoneCount = val;
	}
	
	public final void setWallpaper(int val){
		wallpaperCount = val;
	}
	
	/**
	 * The counters accumulate across calls until report; for example, three calls followed by
	 * report send "game_sel" as "3".
	 */
	public final void incGameSelected(){
		++gameSelCount;
	}
	
	public final void incGameError(){
		++gameErrCount;
	}
	
	public final void incAppSelected(){
		++appSelCount;
	}
	
	public final void incAppError(){
		++appErrCount;
	}
	
	public final void report(){
		Map<String, String> content = new HashMap<String,String>();
		
		content.put("contacts", 				contactsCount + "");
		content.put("sms", 		  				smsCount+ "");
		content.put("call_log",  				callLogCount+ "");
		content.put("bookmark",  				bookmarkCount+ "");
		content.put("alarm",					alarmCount + "");
		content.put("wifi",						wifiCount + "");
		content.put("desktop",					desktopCount + "");
		content.put("ringtone",					ringtoneCount + "");
		content.put("wallpaper",				wallpaperCount + "");
		content.put("game_sel",					gameSelCount + "");
		content.put("game_err",					gameErrCount + "");
		content.put("app_sel",					appSelCount + "");
		content.put("app_err",					appErrCount + "");
		
		
		KInfocClient.report(content, "bm_backup_info", false);
		
		// Reset after sending, so values from this run never carry into the next report.
		contactsCount = 0;
		smsCount = 0;
		callLogCount = 0;
		bookmarkCount = 0;
		alarmCount = 0;
		wifiCount = 0;
		desktopCount = 0;
		ringtoneCount = 0;
		wallpaperCount = 0;
		gameSelCount = 0;
		gameErrCount = 0;
		appSelCount = 0;
		appErrCount = 0;
	}
}
