/*
 * Orders File objects by comparing their bare names lexicographically and ignores parent paths;
 * the stored CrashHandler is never used.
 */
package com.drarivik.backupmaster;

import java.io.File;
import java.util.Comparator;

final class FileNameComparator implements Comparator {

	FileNameComparator(CrashHandler crashhandler) {
		super();
		this.crashHandler = crashhandler;
	}

	@Override
	public int compare(Object p1, Object p2) {

		File fp1 = (File)p1;
		File fp2 = (File)p2;

		String name1 = fp1.getName();
		String name2 = fp2.getName();

		return name1.compareTo(name2);
	}

	final CrashHandler crashHandler;
}
