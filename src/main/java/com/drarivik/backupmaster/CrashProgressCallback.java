package com.drarivik.backupmaster;

/**
 * Passes every progress report unchanged to the given handler's saveAnrLog.
 */
final class CrashProgressCallback implements ProgressCallback {
	CrashProgressCallback(CrashHandler crashhandler) {
		super();
		this.crashHandler = crashhandler;
	}

	
	@Override
	public void onProgress(String reportId, long totalTimeInMilliSecond) {
		crashHandler.saveAnrLog(reportId, totalTimeInMilliSecond);
	}

	final CrashHandler crashHandler;
}
