/*
 * Sets up process-wide services when the app starts and keeps the app's shared state: a static
 * self-reference, the application context, the start time, the process name and the current
 * locale. Activities register through addActivity and removeActivity into one list, which is
 * guarded by its own monitor. When the last activity leaves the list, the app asks the framework
 * through reflection to trim memory. On a configuration change, the saved language is applied
 * again and every registered activity that implements Listener is told to update.
 */
package com.drarivik.backupmaster;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.drarivik.backupmaster.activity.Listener;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.language.LocaleUtils;
import com.drarivik.backupmaster.utils.AppConfig;
import com.drarivik.backupmaster.preference.BackupManager;
import com.drarivik.common.kinfoc.InfocReporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Locale;

public class BackupMasterApplication extends Application {

	private static BackupMasterApplication instance;
	public static Context appContext = null;
	private long startTime = 0;

	
	public static BackupMasterApplication getInstance() {
		return instance;
	} 
	
	public BackupMasterApplication() {

		// The instance is set in the constructor, so getInstance works before onCreate runs, while
		// appContext stays null until then.
		instance = this;
	} 

	/**
	 * Application启动时，会调用oncreate
	 */
	@Override
	public void onCreate() {

		super.onCreate();

		appContext = this;

		AppConfig.getInstance().init(appContext);
		AppConfig.loadConfig();

		AppInitializer.init(this);

		ViewConfiguration.get(this);

		// The start time is taken after config loading and AppInitializer, so getStartTime does
		// not count those steps.
		startTime = System.currentTimeMillis();
		CrashHandler.getInstance().init(this);
		CrashUploader.getInstance().sendPendingReports();

		processName = readProcessName();

		ProcessState.detectProcess(processName);

		// The language chosen in the settings, if any, replaces the phone's.
		LocaleUtils.applyLanguage(BackupManager.getInstance(this).getLanguage(this), this);
		// The locale is read after applyLanguage, so it holds the configuration as that call
		// leaves it; if resources are missing, it stays null and getLocale falls back.
		if (getResources() != null && getResources().getConfiguration() != null) {
			locale = getResources().getConfiguration().locale;
		}

		BackupManager backupMgr = BackupManager.getInstance(this);

		boolean debugConfig = backupMgr.isDebugMode();
		InfocReporter.init(this);
		InfocReporter.setDebugMode(debugConfig);
	}

	@Override
	public void onTerminate() {

		super.onTerminate();

		EngineManager engMgr = EngineManager.getInstance();

		// The engine is aborted before it is released.
		engMgr.abort();
		engMgr.release();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LocaleUtils.applyLanguage(BackupManager.getInstance(this).getLanguage(this), this);
		locale = newConfig.locale;
		// Listeners are notified while the list lock is held, so add and remove calls on other
		// threads wait until all updates finish.
		synchronized (activities) {
			for (Activity a : activities) {
				if (a instanceof Listener) {
					((Listener)a).onUpdate();
				}
			}
		}
	}

	private Locale locale = null;
	private String processName = "";

	public final String getCurrentProcessName() {

		return processName;
	}

	//读取进程名
	private String readProcessName() {

		// The cmdline file ends the name with a NUL byte, and trim strips it, so "a:b\0" becomes
		// "a:b".
		File fp = new File("/proc/self/cmdline");

		if (fp.exists() && !fp.isDirectory()) {

			BufferedReader r = null;

			try {

				r = new BufferedReader(new InputStreamReader(new FileInputStream(fp)));

				String line = r.readLine();
				// An empty read, a missing file or any exception falls back to the process name in
				// the manifest.
				if (TextUtils.isEmpty(line)) {
					return getApplicationInfo().processName;
				}

				return line.trim();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (r != null) {
					try {
						r.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

		}

		return getApplicationInfo().processName;
	}

	/**
	 * The list is kept in insertion order, so the last entry is treated as the top activity;
	 * duplicates are not rejected.
	 */
	private ArrayList<Activity> activities = new ArrayList<Activity>();

	public final int getActivityCount() {

		synchronized (activities) {
			return activities.size();
		}
	}

	private Handler handler = null;

	public final String getTopActivityName() {

		synchronized (activities) {

			// With no activities registered, the result is an empty string rather than null.
			if (activities.size() == 0) {
				return "";
			}

			Activity act = activities.get(activities.size() - 1);
			return act.getClass().getName();
		}

	}

	public final Locale getLocale() {
		// Before onCreate sets locale, the live resource configuration is used instead.
		return (locale == null) ? getResources().getConfiguration().locale : locale;
	}

	public final File getExternalDir() {
		return getExternalFilesDir(null);
	}

	public final void addActivity(Activity activity) {

		synchronized (activities) {
			activities.add(activity);
		}
	}
	
	public final void removeActivity(Activity activity) {

		//从托管的activity里面删除某个项
		synchronized (activities) {
			activities.remove(activity);

			// The trim runs inside the lock, so no activity can register before the request is
			// sent.
			if (activities.size() == 0) {
				doTrimApp();
			}
		}

	}

	/**
	 * 所有activity关闭后，通过反射请求系统回收内存
	 */
	private void doTrimApp() {
		// Any reflective failure is caught and printed, so the trim request is best effort only.
		try {

			Class<?> clsActivityThread = Class.forName("android.app.ActivityThread");
			Class<?> clsApplicationThread = Class.forName("android.app.IApplicationThread");
			Method currentActivityThread = clsActivityThread.getMethod("currentActivityThread");
			Method getApplicationThread = clsActivityThread.getMethod("getApplicationThread");
			Method scheduleTrimMemory = clsApplicationThread.getMethod("scheduleTrimMemory", int.class);

			Object applicationThread = getApplicationThread.invoke(currentActivityThread.invoke(null));
			scheduleTrimMemory.invoke(applicationThread, TRIM_MEMORY_COMPLETE);

		}catch (NoSuchMethodError e) {
			e.printStackTrace();
		}catch (Throwable e) {
			e.printStackTrace();
		}

	}

	public final void finishAllActivities() {

		synchronized (activities) {

			if (activities.isEmpty()) {
				return;
			}

			// Activities are finished from newest to oldest; clearing the list afterwards does not
			// call doTrimApp.
			for (int i = activities.size() - 1; i >= 0; i--) {
				Activity activity = activities.get(i);
				if (activity != null) {
					activity.finish();
				}
			}

			activities.clear();
		}


	}

	public final long getStartTime() {
		return startTime;
	}


}
