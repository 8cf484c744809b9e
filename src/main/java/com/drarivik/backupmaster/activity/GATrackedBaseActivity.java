package com.drarivik.backupmaster.activity;

/**
 * Base of the screens that host the dialog fragments: ActionDialogFragment and
 * ProgressDialogFragment report each button or back key to it with the dialog id.
 */
public class GATrackedBaseActivity extends BaseFragmentActivity {

    /**
     * The dialog with this id was confirmed. A screen overrides this for the dialogs it shows;
     * other ids are ignored.
     */
    public void onDialogConfirm(int dialogId) {
    }

    /**
     * The dialog with this id was cancelled, by its cancel button or the back key.
     */
    public void onDialogCancel(int dialogId) {
    }
}
