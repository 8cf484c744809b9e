package com.drarivik.backupmaster.core;

import android.content.Context;

import com.drarivik.backupmaster.engine.BackupEngineListener;

/**
 * Second bookmark module; BackupController builds it but registers only BookmarkBackup.
 */
public final class BookmarkBackup2 {
    Context context = null;
    BackupEngineListener engine = null;

    public BookmarkBackup2(Context context, BackupEngineListener engine) {
        this.context = context;
        this.engine = engine;
    }
}
