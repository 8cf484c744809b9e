package com.drarivik.backupmaster.engine;

import java.util.concurrent.Semaphore;

/**
 * The engine's event sink: everything the engine and its modules report while they scan and run.
 */
public interface BackupEngineListener {

	void startScan();

	void endScan();

	void onCategoryScanStart(CategoryStartEvent event);

	void onCategoryScanEnd(ResultInfo info);

	void onItemScanStart(ItemInfo info);

	void onItemScanned(ItemDetail detail);

	void updatePriority(int priority);

	void setProgress(int progress);

	/** Start of a backup, restore or removal run. */
	void startCategory();

	void onFinish(FinishInfo finish);

	void onCategoryExecuteStart(CategorySwitchEvent event);

	void onCategoryExecuteEnd(ExecuteEndInfo info);

	void onItemExecuteStart(ErrorInfo info);

	void onItemExecuted(BackupItem item);

	void clearSteps();

	void onStep(StepInfo info);

	void onProgressMessage(ProgressMessage message);

	void finishAll();

	/**
	 * Hands the taken semaphore to a screen with the message code; the screen releases it when the
	 * user is done. Returns false when no screen listens.
	 */
	boolean waitFor(int code, Semaphore semaphore);

	/** Like waitFor, asking for the package to become the default SMS app. */
	boolean waitForPackage(String packageName, Semaphore semaphore);

	/** Like waitFor, asking for the APK to be installed. */
	boolean installApp(String apkPath, Semaphore semaphore);
}
