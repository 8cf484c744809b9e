package com.drarivik.backupmaster;

/**
 * Passes every progress report unchanged to collectNativeCrash on the given handler.
 */
final class CrashProgressCallback implements ProgressCallback {
	CrashProgressCallback(CrashHandler crashhandler) {
		super();
		this.crashHandler = crashhandler;
	}

	
	@Override
	public void onProgress(String reportId, long totalTimeInMilliSecond) {
		crashHandler.collectNativeCrash(reportId, totalTimeInMilliSecond);
	}

	final CrashHandler crashHandler;
}
