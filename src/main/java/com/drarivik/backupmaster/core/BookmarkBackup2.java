package com.drarivik.backupmaster.core;

import android.content.Context;

import com.drarivik.backupmaster.engine.BackupEngine2;

/**
 * Second bookmark module; BackupController builds it but registers only BookmarkBackup.
 */
public final class BookmarkBackup2 {
    Context context = null;
    BackupEngine2 engine = null;

    public BookmarkBackup2(Context context, BackupEngine2 engine) {
        this.context = context;
        this.engine = engine;
    }
}
