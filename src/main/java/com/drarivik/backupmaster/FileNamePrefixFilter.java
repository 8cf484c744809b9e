/*
 * Accepts only file names that begin with the given prefix, with a case-sensitive match; the
 * directory argument is ignored.
 */
package com.drarivik.backupmaster;

import java.io.File;
import java.io.FilenameFilter;

final class FileNamePrefixFilter implements FilenameFilter {

	FileNamePrefixFilter(CrashHandler crashhandler, String prefix) {
		super();
		this.crashHandler = crashhandler;
		this.prefix = prefix;
	}

	@Override
	public boolean accept(File dir, String name) {

		return name.startsWith(prefix);
	}

	final CrashHandler crashHandler;
	final String prefix;
}
