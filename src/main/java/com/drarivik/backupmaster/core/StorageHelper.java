package com.drarivik.backupmaster.core;

import android.content.Context;

/**
 * Storage access of the apps module; made once per module through create.
 */
public final class StorageHelper {
    private final Context context;

    private StorageHelper(Context context) {
        this.context = context;
    }

    public static StorageHelper create(Context context) {
        return new StorageHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }
}
