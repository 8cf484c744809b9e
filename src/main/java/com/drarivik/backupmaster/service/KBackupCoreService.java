package com.drarivik.backupmaster.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.ProcessState;

/**
 * The backup core service. Its process is named after ProcessState.coreServiceName, and it marks
 * itself as the service process when created.
 */
public class KBackupCoreService extends Service {

	/**
	 * Called by the crash handler: stops this service, so it does not outlive the crashed app.
	 */
	public static void handleCrash() {
		BackupMasterApplication app = BackupMasterApplication.getInstance();
		app.stopService(new Intent(app, KBackupCoreService.class));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		ProcessState.setServiceProcess();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
