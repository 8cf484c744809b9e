/*
 * Filters file names to those containing a given keyword and ending with .apk, for directory
 * listings.
 */
package com.drarivik.backupmaster.core;

import java.io.File;
import java.io.FilenameFilter;

public final class ApkFileFilter implements FilenameFilter {
    String nameKeyword;

    public ApkFileFilter(final String nameKeyword) {
        super();
        this.nameKeyword = nameKeyword;
    }

    @Override
    public final boolean accept(final File file, final String s) {
        // Both checks are case-sensitive, and the directory argument is ignored.
        return s.contains(this.nameKeyword) && s.endsWith(".apk");
    }
}
