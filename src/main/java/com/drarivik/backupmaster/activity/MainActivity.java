package com.drarivik.backupmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.drarivik.backupmaster.BmKInfoc.HomepageClickStat;
import com.drarivik.backupmaster.R;

/**
 * Home screen: the storage pager, the backup and restore tabs, and the entries to delete backups,
 * settings and feedback. Startup and tab taps both go through MainHandler's message 0.
 */
public class MainActivity extends GATrackedBaseActivity implements View.OnClickListener {
    /** Id of the tab tapped last; MainHandler opens its page. */
    int selectedTabId = 0;
    /** Set before the install report starts, so it is sent once per screen. */
    boolean statReported = false;
    /** Set once the pager shows a storage page besides the memory page. */
    boolean storagePageAdded = false;
    private MainPagerController pagerController = null;
    private MainHandler mainHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        int[] clickable = {R.id.tab_backup, R.id.tab_restore, R.id.entry_manage, R.id.entry_settings,
                R.id.entry_feedback};
        for (int id : clickable) {
            findViewById(id).setOnClickListener(this);
        }
        mainHandler = new MainHandler(this);
        mainHandler.sendEmptyMessage(0);
    }

    /** Builds the pager once, shows the memory page and asks the engine for the statistics. */
    static void finishStartup(MainActivity activity) {
        if (activity.pagerController == null) {
            activity.pagerController = new MainPagerController(activity);
            activity.pagerController.init();
            activity.pagerController.setPageVisible(0, true);
            activity.pagerController.reloadCurrentPage();
        }
    }

    static void markStatReported(MainActivity activity) {
        activity.statReported = true;
    }

    void setStoragePageAdded(boolean added) {
        storagePageAdded = added;
    }

    void showBackupPage() {
        startActivity(new Intent(this, BackupActivity.class));
    }

    void showRestorePage() {
        startActivity(new Intent(this, BackupActivity.class).putExtra(BackupActivity.EXTRA_MODE, 1));
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tab_backup:
                HomepageClickStat.getInstance().incrementBackupClicks();
                selectedTabId = view.getId();
                mainHandler.sendEmptyMessage(0);
                break;
            case R.id.tab_restore:
                HomepageClickStat.getInstance().incrementRestoreClicks();
                selectedTabId = view.getId();
                mainHandler.sendEmptyMessage(0);
                break;
            case R.id.entry_manage:
                HomepageClickStat.getInstance().incrementMoreClicks();
                startActivity(new Intent(this, ManageActivity.class));
                break;
            case R.id.entry_settings:
                HomepageClickStat.getInstance().incrementMoreClicks();
                startActivity(new Intent(this, SettingActivity.class));
                break;
            case R.id.entry_feedback:
                HomepageClickStat.getInstance().incrementMoreClicks();
                startActivity(FeedBackActivity.createIntent(this));
                break;
        }
        HomepageClickStat.getInstance().reportHomepageClicks();
    }

    /** Back on the home screen: shows the storage page anew and asks the engine for the statistics again. */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (pagerController != null) {
            pagerController.showFirstPage();
            pagerController.reloadCurrentPage();
        }
    }

    @Override
    protected void onDestroy() {
        if (pagerController != null) {
            pagerController.release();
        }
        super.onDestroy();
    }
}
