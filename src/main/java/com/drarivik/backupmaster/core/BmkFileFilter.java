/*
 * Filters file names to those containing a given keyword and ending with .bmk, for directory
 * listings.
 */
package com.drarivik.backupmaster.core;

import java.io.File;
import java.io.FilenameFilter;

public final class BmkFileFilter implements FilenameFilter {
    String nameKeyword;

    public BmkFileFilter(final String nameKeyword) {
        super();
        this.nameKeyword = nameKeyword;
    }

    @Override
    public final boolean accept(final File dir, final String name) {
        // Matching is case-sensitive, and dir is unused.
        return name.contains(this.nameKeyword) && name.endsWith(".bmk");
    }
}
