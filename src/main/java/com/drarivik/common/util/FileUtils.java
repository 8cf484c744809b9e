package com.drarivik.common.util;

import java.io.File;

/**
 * Path and size helpers. Every size is in bytes: a file counts its length, a folder the lengths of
 * all files below it, and a missing path counts 0.
 */
public class FileUtils {

    /**
     * Returns the path with a trailing "/", added only when it is missing.
     */
    public static String addSlash(String path) {
        if (path.endsWith(File.separator)) {
            return path;
        }
        return path + File.separator;
    }

    /**
     * Drops the extension after the last dot of the file name, e.g. "/a/b.apk" gives "/a/b". A
     * dot in a folder name is not an extension.
     */
    public static String stripExtension(String path) {
        int dot = path.lastIndexOf('.');
        if (dot <= path.lastIndexOf(File.separatorChar)) {
            return path;
        }
        return path.substring(0, dot);
    }

    public static long getDirSize(File file) {
        if (file == null || !file.exists()) {
            return 0L;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0L;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    public static long sizeOf(String path) {
        return getDirSize(new File(path));
    }
}
