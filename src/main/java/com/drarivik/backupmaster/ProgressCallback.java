/*
 * Callback that receives a report id and an elapsed time in milliseconds.
 */
package com.drarivik.backupmaster;

public interface ProgressCallback {
	public void onProgress(String reportId, long totalTimeInMilliSecond);

}
