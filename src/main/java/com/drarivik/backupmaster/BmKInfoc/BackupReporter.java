/*
 * Gathers the figures of one backup run and sends them as the "bm_backup" event. Callers set the
 * public startTime and endTime, call computeBackupTime, add byte totals and counts, then call
 * report. The event is sent only when the run produced elapsed time or counted apps, and sending
 * resets every field, including both times.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

public final  class BackupReporter{

	public static BackupReporter instance = new BackupReporter();
	
	public static BackupReporter getInstance(){
		return instance;
	}
	
	//private field
	private Context context = null;
	private DeviceInfo deviceInfo = DeviceInfo.getInstance();
	private boolean started = false;

	boolean firstTime = false;
	boolean finishBackup = false;
	long backupTime = 0;
	public long startTime = 0;
	public long endTime = 0;
	long bulkBytes = 0;
	int gameAppCount = 0;
	int appCount = 0;
	int contactCount = 0;
	int messagesCount = 0;
	byte clickCount = 0;
	
	//private functions
	private BackupReporter(){
		context = BackupMasterApplication.appContext;
	}
	
	//public functions
	public final void setFinishBackup(boolean val){
		finishBackup = val;
	}
	
	/**
	 * Meaningful only once both startTime and endTime are set; report divides the result by 1000.
	 */
	public final void computeBackupTime(){
		backupTime = endTime - startTime;
	}
	
	public final void addBulkBytes(long val){
		bulkBytes += val;
	}
	
	public final void incGameAppCount(){
		++gameAppCount;
	}
	
	public final void setClickCount(int count){
		// Narrowed to a byte, so counts above 127 wrap; for example 200 is stored as -56.
		clickCount = (byte)count;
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
		
		// The OR is nonzero when any of the three values is, so a run with no elapsed time and no
		// counted apps is not sent and all its fields are kept for the next call.
		if ( (0 != ( backupTime | appCount | gameAppCount ) ) ){
			Map<String, String> content = new HashMap<String,String>();
			content.put("first_time", 			(firstTime ? 1 : 0) + "");
			content.put("finish_backup", 		(finishBackup ? 1 : 0) + "");
			content.put("backup_time",				( backupTime / 1000 ) + "");
			// Integer division by 1048576, so 5,242,880 bytes becomes 5 and anything below
			// 1,048,576 becomes 0.
			content.put("bulk",						( bulkBytes / 1048576L ) + "");
			content.put("inst_app_count",			appCount + "");
			content.put("inst_gameapp_count",		gameAppCount + "");
			content.put("contact_count",			contactCount + "");
			content.put("messages_count",			messagesCount + "");
			content.put("click",					(int)clickCount + "");
			content.put("uptime",  		(System.currentTimeMillis() / 1000) + "");
			
			KInfocClient.report(content, "bm_backup", false);
			
			//initialize
			firstTime = false;
			finishBackup = false;
			backupTime = 0;
			startTime = 0;
			endTime = 0;
			bulkBytes = 0;
			appCount = 0;
			gameAppCount = 0;
			contactCount = 0;
			messagesCount = 0;
			clickCount = 0;

		}
	}
}
