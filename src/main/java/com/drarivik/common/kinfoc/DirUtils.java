package com.drarivik.common.kinfoc;

import java.io.File;

public class DirUtils {

    /**
     * Deletes a file, or a folder with everything below it. Returns false when something could
     * not be deleted; a missing path counts as deleted.
     */
    public static boolean deleteDir(String path) {
        return deleteDir(new File(path));
    }

    public static boolean deleteDir(File file) {
        if (!file.exists()) {
            return true;
        }
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= deleteDir(child);
            }
        }
        return file.delete() && ok;
    }
}
