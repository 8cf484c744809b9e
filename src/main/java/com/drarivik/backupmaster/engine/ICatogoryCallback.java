package com.drarivik.backupmaster.engine;

/**
 * What the stage handlers ask of the engine while they run: whether to stop, and where progress
 * stands.
 */
public interface ICatogoryCallback {

	public enum CallbackType {
		TYPE_SCAN_BACKUP, TYPE_SCAN_RESTOR, TYPE_SCAN_REMOVE, TYPE_BACKUP, TYPE_RESTOR, TYPE_REMOVE
	}

	boolean isCancelled();

	/**
	 * @param stage the stage (0 personal, 1 system, 3 apps)
	 * @param stagePercent progress within that stage, 0 to 100
	 */
	void onProgress(CallbackType type, int stage, int stagePercent);
}
