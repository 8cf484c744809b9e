package com.drarivik.backupmaster;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

/**
 * Start-up work of the application, and the crash handler's choice of what to attach to a crash
 * file: memory figures for an out-of-memory error, else logcat for a crash outside the app's code.
 */
public final class AppInitializer {

	private static int memoryClass = 0;
	private static String packageName = "";

	/**
	 * Keeps the per-app heap limit and package name the crash checks below need.
	 */
	public static void init(Context context) {
		packageName = context.getPackageName();
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		if (am != null) {
			memoryClass = am.getMemoryClass();
		}
	}

	/**
	 * True when the throwable or one of its causes is an OutOfMemoryError.
	 */
	public static boolean isOutOfMemory(Throwable ex) {
		for (Throwable t = ex; t != null; t = t.getCause()) {
			if (t instanceof OutOfMemoryError) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Heap limit in MB, then the VM heap max/total/free and the native heap size/allocated/free in
	 * bytes.
	 */
	public static String getOomInfo() {
		Runtime rt = Runtime.getRuntime();
		return "memclass=" + memoryClass + "\n"
				+ "vmheap=" + rt.maxMemory() + "/" + rt.totalMemory() + "/" + rt.freeMemory() + "\n"
				+ "nativeheap=" + Debug.getNativeHeapSize() + "/" + Debug.getNativeHeapAllocatedSize()
				+ "/" + Debug.getNativeHeapFreeSize() + "\n";
	}

	/**
	 * True when no frame of the throwable or its causes is in the app's package: the crash came
	 * from the framework or a library, and the log shows what led there.
	 */
	public static boolean shouldAttachLogcat(Throwable ex) {
		for (Throwable t = ex; t != null; t = t.getCause()) {
			for (StackTraceElement element : t.getStackTrace()) {
				if (element.getClassName().startsWith(packageName)) {
					return false;
				}
			}
		}
		return true;
	}
}
