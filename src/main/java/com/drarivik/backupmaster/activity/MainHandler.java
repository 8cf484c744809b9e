/*
 * Handles messages for MainActivity. Message 0 ends startup, shows the backup or restore page for
 * the selected tab, and, when the activity's statReported flag is not yet set, marks it and
 * reports an install statistic. Every message, including 0, is also passed to the base handler.
 */
package com.drarivik.backupmaster.activity;

import android.os.Handler;
import android.os.Message;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.BmKInfoc.InstallStat;
import com.drarivik.backupmaster.R;
import com.drarivik.common.kinfoc.KInfocUtil;

final class MainHandler extends Handler {
    final MainActivity activity;

    MainHandler(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    public final void handleMessage(Message message) {
        if (message.what == 0) {
            MainActivity.finishStartup(this.activity);
            // Tabs other than backup and restore show no page.
            switch (this.activity.selectedTabId) {
                case R.id.tab_backup:
                    this.activity.showBackupPage();
                    break;
                case R.id.tab_restore:
                    this.activity.showRestorePage();
                    break;
            }
            if (!this.activity.statReported) {
                MainActivity.markStatReported(this.activity);
                // Reporting runs on a new thread, where KInfocUtil is initialized before
                // InstallStat reports.
                new Thread(new Runnable() {
                    @Override
                    public final void run() {
                        KInfocUtil.init(BackupMasterApplication.appContext);
                        InstallStat.getInstance().reportInstall();
                    }
                }).start();
            }
        }
        super.handleMessage(message);
    }
}
