package com.drarivik.backupmaster.backup;

import android.content.Context;

import com.drarivik.backupmaster.core.BackupTaskThread;
import com.drarivik.backupmaster.core.RootUtil;

/**
 * Gets the root service ready for the items that need it. start connects to the service on its
 * own thread; it is ready only when the service answers.
 */
public final class FileBackupHelper {
    private static FileBackupHelper instance = null;
    private final Context context;

    private FileBackupHelper(Context context) {
        this.context = context;
    }

    public static synchronized FileBackupHelper getInstance(Context context) {
        if (instance == null) {
            instance = new FileBackupHelper(context.getApplicationContext());
        }
        return instance;
    }

    public boolean isReady() {
        return RootUtil.getInstance().getRootState() == 2;
    }

    public void start() {
        new BackupTaskThread(RootUtil.getInstance(), RootUtil.SERVICE_NAME).start();
    }
}
