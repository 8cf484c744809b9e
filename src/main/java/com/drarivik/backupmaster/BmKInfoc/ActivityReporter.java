/*
 * Reads device attributes into fields in loadDeviceInfo and sends them as the "bm_activity" event
 * from reportActivity, at most once per day. The day gate is a value stored under "date" in the
 * "kinfoc" preferences, so it holds across restarts. reportActivity sends whatever loadDeviceInfo
 * last stored, so loading should come first; fields never loaded go out as empty strings or zeros.
 * It is the only caller in this package that passes true to KInfocClient.report.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;
import android.content.SharedPreferences;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.utils.PrefsUtils;
import com.drarivik.common.kinfoc.KInfocClient;
import com.drarivik.common.kinfoc.KInfocUtil;

import java.util.HashMap;
import java.util.Map;

public final  class ActivityReporter{

	public static ActivityReporter instance = new ActivityReporter();
	
	public static ActivityReporter getInstance(){
		return instance;
	}
	
	//private field
	private Context context = null;
	private DeviceInfo deviceInfo = DeviceInfo.getInstance();

	private boolean infoLoaded = false;
	String model = "";
	String brand = "";
	String dpi = "";
	byte rootState = 0;
	String imsi = "";
	byte netType = 0;
	int packageChannel = 0;
	long activeTime = 0;
	
	//private functions
	private ActivityReporter(){
		context = BackupMasterApplication.appContext;
	}
	
	//public functions
	public final void loadDeviceInfo(){
		if(!infoLoaded){
			infoLoaded = true;
		}
		// The steps run in order, and an exception skips all later steps, leaving those fields at
		// their previous values. A channel string that is not a number makes parseInt throw, so
		// packageChannel keeps its old value.
		try {
			this.brand = DeviceInfo.getInstance().getBrand();
			this.model = DeviceInfo.getInstance().getModel();
			this.dpi = DeviceInfo.getInstance().getScreenSize(context);
			this.rootState = 10;
			this.imsi = KInfocUtil.getImsi(context);
			this.netType = DeviceInfo.getInstance().getNetworkType();
			this.packageChannel = Integer.parseInt(KInfocUtil.getChannel(context));
		} catch (Exception e) {
		
		}
		// This is outside the try, so the load time is recorded even when reading device data
		// fails.
		activeTime = System.currentTimeMillis();
	}
	
	public final void reportActivity(){
		long currentDate = System.currentTimeMillis();
		// truncate to the start of the day, so the report is sent at most once a day
		long date = currentDate - currentDate % 86400000L;
		SharedPreferences pref = context.getSharedPreferences("kinfoc",
				Context.MODE_PRIVATE);

		long prevDate = 0;
		prevDate = pref.getLong("date", 0L);
		
			// The date is stored before the event is built, so every later call in the same UTC
			// day does nothing.
			if ((0 == prevDate) || (date != prevDate)) {
				SharedPreferences.Editor editor = pref.edit();
				editor.putLong("date", date);
				PrefsUtils.save(editor);

				Map<String, String> content = new HashMap<String,String>();
				content.put("model", 				model + "");
				content.put("brand", 		  		brand + "");
				content.put("dpi",  				dpi + "");
				content.put("root",					rootState + "");
				content.put("imsi",					imsi + "");
				content.put("net",					netType + "");
				content.put("packagechannel",		packageChannel + "");
				content.put("activetime",  			( activeTime / 1000 ) + "");
				
				KInfocClient.report(content, "bm_activity", true);
		}
		
	}
}
