/*
 * Records one failed backup item and sends it as the "bm_backup_fail" event. A caller first calls
 * setBackupFailure for a group of items or setAppFailure for a single app, then report. report
 * sends those fields together with device model, brand and root value, then clears the per-failure
 * fields. The device values are read once, when the single static instance is built, and nothing
 * here refreshes them.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

public final  class BackupFailReporter{

	public static BackupFailReporter instance = new BackupFailReporter();
	
	public static BackupFailReporter getInstance(){
		return instance;
	}
	
	//private field
	private Context context = null;
	private DeviceInfo deviceInfo = DeviceInfo.getInstance();
	
	private int backupType = 0;
	private String packageName = "";
	private String appName = "";
	private String appVersion = "";

	private int itemNumber = 0;
	private String model = DeviceInfo.getInstance().getModel();
	private String brand = DeviceInfo.getInstance().getBrand();
	private int root = DeviceInfo.getInstance().getRoot();
	
	//private functions
	private BackupFailReporter(){
		context = BackupMasterApplication.appContext;
	}
	
	//public functions
	public final void setBackupFailure(int backupType, String name, int number){
		this.backupType = backupType;
		this.appName = name;
		this.itemNumber = number;
		// Clears the app-specific fields so values left by an earlier setAppFailure do not go out
		// with this failure.
		this.packageName = "";
		this.appVersion = "";
	}
	
	public final void setAppFailure(int backupType, String packageName, String appName, String appVersion){
		this.backupType = backupType;
		this.packageName = packageName;
		this.appName = appName;
		this.appVersion = appVersion;
		// An app failure always counts as exactly one item.
		this.itemNumber = 1;
	}
	
	
	public final void report(){

			Map<String, String> content = new HashMap<String,String>();
			content.put("backup_type",				backupType + "");
			content.put("package_name",	 packageName + "");
			content.put("name",  				appName + "");
			content.put("app_ver",  			appVersion+ "");
			content.put("number",					itemNumber + "");
			content.put("model", model+"");
			content.put("brand", brand+"");
			content.put("root", root+"");
			content.put("uptime",					(System.currentTimeMillis() / 1000) + "");
			
			KInfocClient.report(content, "bm_backup_fail", false);
			
			//initialize
			backupType = 0;
			packageName = "";
			appName = "";
			appVersion = "";
			itemNumber = 0;
	}
}
