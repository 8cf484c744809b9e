/*
 * Checks whether the current ROM name appears in a blocked list and sends the result as the
 * "bm_location" event. checkRom has to run before report, because report clears romState to 0
 * after sending, so a report without a fresh check sends 0.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.utils.AppConfig;
import com.drarivik.backupmaster.utils.AppListLoader;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final  class LocationReporter{

	public static LocationReporter instance = new LocationReporter();
	
	public static LocationReporter getInstance(){
		return instance;
	}
	
	//private field
	private Context context = null;
	private DeviceInfo deviceInfo = DeviceInfo.getInstance();
	private ArrayList<String> allowedRoms = null;
	private ArrayList<String> blockedRoms = null;
	
	// 0 when the current ROM is in the blocked list, otherwise 1
	int romState;
	//private functions
	private LocationReporter(){
		context = BackupMasterApplication.appContext;
	}
	
	//public functions
	public final void checkRom() {
		// The lists are loaded once and then kept; they are fetched again only while both are
		// still null.
		if (allowedRoms == null && blockedRoms == null) {
			AppListLoader cfg = new AppListLoader();
			allowedRoms = cfg.getAllowedRoms();
			blockedRoms = cfg.getBlockedRoms();
		}
		// A null or empty blocked list means no ROM is blocked, giving 1.
		if (blockedRoms != null && blockedRoms.size() != 0) {

			if (blockedRoms.contains(AppConfig.getInstance().getRomName())) {
				this.romState = 0;
			} else {
				this.romState = 1;
			}
		} else {
			this.romState = 1;
		}
		
	}
	
	public final void report(){
		Map<String, String> content = new HashMap<String,String>();
		content.put("rom",				romState+"");
		content.put("uptime",					(System.currentTimeMillis() / 1000) + "");
		
		KInfocClient.report(content, "bm_location", false);
		
		//initialize
		romState = 0;

	}
}
