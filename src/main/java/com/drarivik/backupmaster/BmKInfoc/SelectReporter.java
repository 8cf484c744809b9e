/*
 * Tracks a selection step, namely its elapsed time, a button value, per-box click counts and a
 * select-all flag, and sends them as the "bm_backup_select" event. Callers set startTime and
 * endTime and call computeSelectTime before report. report always sends, then restores defaults,
 * with select-all returning to 1 rather than 0.
 */
package com.drarivik.backupmaster.BmKInfoc;

import android.content.Context;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.common.kinfoc.KInfocClient;

import java.util.HashMap;
import java.util.Map;

public final  class SelectReporter{

	public static SelectReporter instance = new SelectReporter();
	
	public static SelectReporter getInstance(){
		return instance;
	}
	
	//private field
	private Context context = null;
	private DeviceInfo deviceInfo = DeviceInfo.getInstance();
	private boolean initialized = false;

	long selectTime = 0;

	public long startTime = 0;
	public long endTime = 0;

	byte clickButton = 0;
	byte clickBox1 = 0;
	byte clickBox2 = 0;
	byte clickBox3 = 0;
	byte clickBox4 = 0;
	byte clickBox5 = 0;
	byte clickBox6 = 0;
	byte selectAll = 1;
	
	//private functions
	private SelectReporter(){
		context = BackupMasterApplication.appContext;
	}
	
	//public functions
	public final void computeSelectTime(){
		// Requires startTime and endTime to be set first; report divides the result by 1000.
		selectTime = endTime - startTime;
	}
	
	public final void setClickButton(int val){
		clickButton = (byte)val;
	}
	
	/**
	 * Ids 1 to 6 each bump their own counter, and any other id is ignored. The counters are bytes,
	 * so 128 clicks on one box wrap to -128.
	 */
	public final void onClickBox(int id){
		switch(id){
		case 1:
			++clickBox1;
			break;
		case 2:
			++clickBox2;
			break;
		case 3:
			++clickBox3;
			break;
		case 4:
			++clickBox4;
			break;
		case 5:
			++clickBox5;
			break;
		case 6:
			++clickBox6;
			break;
		}
	}
	
	public final void setSelectAll(boolean val){
		if(val){
			selectAll = 1;
		}else{
			selectAll = 0;
		}
	}
	
	public final void report(){

			Map<String, String> content = new HashMap<String,String>();
			content.put("select_time",				( selectTime / 1000 ) + "");
			content.put("click_button",				(int)clickButton + "");
			content.put("click_box1",				(int)clickBox1 + "");
			content.put("click_box2",				(int)clickBox2 + "");
			content.put("click_box3",				(int)clickBox3 + "");
			content.put("click_box4",				(int)clickBox4 + "");
			content.put("click_box5",				(int)clickBox5 + "");
			content.put("click_box6",				(int)clickBox6 + "");
			content.put("select_all",				(int)selectAll + "");
			
			KInfocClient.report(content, "bm_backup_select", false);
			
			//initialize
			selectTime = 0;
			clickButton = 0;
			clickBox1 = 0;
			clickBox2 = 0;
			clickBox3 = 0;
			clickBox4 = 0;
			clickBox5 = 0;
			clickBox6 = 0;
			// Reset to 1, its initial value, so a run without setSelectAll(false) reports
			// select_all as 1.
			selectAll = 1;
			startTime = 0;
			endTime = 0;
	}
}
