package com.drarivik.backupmaster;

import java.io.File;
import java.io.FilenameFilter;

final class FileNamePrefixFilter implements FilenameFilter {

	FileNamePrefixFilter(CrashHandler crashhandler, String s) {
		super();
		this.crashHandler = crashhandler;
		this.prefix = s;
	}

	@Override
	public boolean accept(File file, String s) {

		// Case-sensitive match on the entry name only; the directory is not consulted.
		return s.startsWith(prefix);
	}

	final CrashHandler crashHandler;
	final String prefix;
}
