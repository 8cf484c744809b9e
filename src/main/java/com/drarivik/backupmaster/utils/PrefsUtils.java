package com.drarivik.backupmaster.utils;

import android.content.SharedPreferences;

/**
 * Stores a preferences edit: save writes in the background, commit writes at once.
 */
public class PrefsUtils {

    public static void save(SharedPreferences.Editor editor) {
        editor.apply();
    }

    /**
     * Returns false when the write failed.
     */
    public static boolean commit(SharedPreferences.Editor editor) {
        return editor.commit();
    }
}
