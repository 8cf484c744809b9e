/*
 * Shows a dialog offering to email a crash log. The start method passes the log and a dump key as
 * extras, and the activity finishes at once if either one is missing or empty. Confirming builds
 * an explicit ACTION_SEND to the mail package, trying one compose activity and then the other; the
 * subject carries the app version, the dump key and the locale tag. Every way out of the dialog
 * finishes the activity.
 */
package com.drarivik.backupmaster.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.language.LocaleUtils;
import com.drarivik.backupmaster.ui.dialog.CustomDialog;
import com.drarivik.backupmaster.ui.dialog.CustomDialogBuilder;
import com.drarivik.backupmaster.ui.util.DisplayUtil;

public class CrashFeedbackActivity extends GATrackedBaseActivity {

    private String crashLog;
    private String dumpKey;

    /**
     * The same keys are used by start to write the extras and by onCreate to read them back.
     */
    private static String crashLogExtraKey = "CrashLogExtra";
    private static String dumpKeyExtraKey = "DumpKeyExtra";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An exception anywhere in the setup is printed rather than thrown.
        try {
            // Takes the orientation of the activity underneath, and the transparent window leaves
            // only the dialog visible.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            Intent intent = getIntent();
            if (intent == null) {
                finish();
            } else {
                crashLog = intent.getStringExtra(crashLogExtraKey);
                dumpKey = intent.getStringExtra(dumpKeyExtraKey);

                if (TextUtils.isEmpty(crashLog)
                        || TextUtils.isEmpty(dumpKey)) {
                    
                    finish();
                } else {
                    CustomDialogBuilder builder = new CustomDialogBuilder(this);
                    builder.setTitle(R.string.app_name);
                    builder.setMessage(getString(R.string.dialog_feedback_crash_msg));
                    builder.setNegativeButton(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setPositiveButton(R.string.dialog_feedback,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The second compose activity is tried only when starting
                                        // the first one returns false; if both fail, the activity
                                        // still finishes.
                                        if (!sendFeedbackEmail("com.google.android.gm.ComposeActivityGmail")) {
                                            sendFeedbackEmail("com.android.mail.compose.ComposeActivityGmail");
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    finish();
                                }
                            });
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                        @Override
                        public void onCancel(DialogInterface dialog) {
                            finish();
                        }
                    });

                    CustomDialog dialog = builder.create();
                    // A touch outside does not dismiss the dialog, but back cancels it, and the
                    // cancel listener finishes the activity.
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();            
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DisplayUtil.reset();
    }

    /**
     * Builds an explicit intent for the given activity of the mail package and returns whether
     * startActivitySafely reports success.
     */
    private boolean sendFeedbackEmail(String activity) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName("com.google.android.gm", activity));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {
            getString(R.string.crash_feedback_email)
        });

        // This text is kept as the version when the package info cannot be read.
        String appVersionName = "unknow";
        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (packageInfo != null) {
            int versionCode = packageInfo.versionCode;

            // Splits the version code into three-digit groups: 1002003004 gives build 4, patch 3,
            // minor 2, major 1, that is 1.2.3.4.
            int build = versionCode % 1000;
            int patch = (versionCode - build) / 1000 % 1000;
            int minor = (versionCode - patch * 1000 - build) / 1000 / 1000 % 1000;
            int major = (versionCode - minor * 1000 * 1000 - patch * 1000 - build) / 1000 / 1000 / 1000;
            appVersionName = String.format("%d.%d.%d.%d", major, minor, patch, build);
        }

        // The format string gets version, "-Crash-" and the dump key joined together; a non-empty
        // locale tag is then appended in parentheses.
        String emailSubject = String
                .format(getString(R.string.crash_feedback_email_title), appVersionName
                        + "-Crash-" + dumpKey);

        String locale = LocaleUtils.getLocaleTag();
        if (!TextUtils.isEmpty(locale)) {
            locale = "(" + locale + ")";
            emailSubject += locale;
        }

        intent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, crashLog);
        return DisplayUtil.startActivitySafely(this, intent);
    }

    /**
     * Returns false only when building or starting the intent throws.
     */
    public static boolean start(Context context, String crashLog, String dumpKey) {
        boolean result = false;

        try {
            Intent intent = new Intent();

            // The new-task flag lets callers start this from a context that is not an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(context, CrashFeedbackActivity.class);

            intent.putExtra(crashLogExtraKey, crashLog);
            intent.putExtra(dumpKeyExtraKey, dumpKey);

            context.startActivity(intent);

            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
