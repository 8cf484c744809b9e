package com.drarivik.backupmaster;

import java.util.zip.CRC32;

/**
 * Makes the dump key that names a crash file: crashes with the same exception classes and stack
 * frames get the same key, whatever their messages, so CrashUploader zips them together.
 */
public final class DumpKeyUtil {

	/**
	 * The unsigned CRC32 of the class name and frames of each throwable in the cause chain, in
	 * decimal.
	 */
	public static String getDumpKey(Throwable ex) {
		CRC32 crc32 = new CRC32();
		for (Throwable t = ex; t != null; t = t.getCause()) {
			crc32.update(t.getClass().getName().getBytes());
			for (StackTraceElement element : t.getStackTrace()) {
				crc32.update(element.toString().getBytes());
			}
		}
		return Long.toString(crc32.getValue());
	}
}
