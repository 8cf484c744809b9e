package com.drarivik.backupmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.widget.Button;

import com.drarivik.backupmaster.activity.CrashFeedbackActivity;
import com.drarivik.backupmaster.preference.BackupManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {

    /**
     * J12: an uncaught exception writes dump/crash_*.txt and opens CrashFeedbackActivity, whose
     * feedback button mails the log and whose other button closes it.
     */
    @Test
    public void uncaughtExceptionIsSavedAndOffered() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo gmail = new PackageInfo();
        gmail.packageName = "com.google.android.gm";
        shadowOf(app.getPackageManager()).installPackage(gmail);
        BackupManager.getInstance(app).setLastFeedbackTime(0);
        File dumpDir = new File(CrashHandler.getDumpDir());
        // The dump dir is fixed by the first test that asks for it; its data dir exists on a phone.
        dumpDir.getParentFile().mkdirs();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("disk gone");
            }
        });
        thread.start();
        thread.join();

        File[] crashes = CrashHandler.getInstance().findFiles(dumpDir.getPath(), "crash_");
        assertEquals(1, crashes.length);
        String text = new String(Files.readAllBytes(crashes[0].toPath()), "UTF-8");
        assertTrue(text.contains("java.lang.IllegalStateException: disk gone"));
        assertTrue(text.contains("at " + getClass().getName()));

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(CrashFeedbackActivity.class.getName(), started.getComponent().getClassName());

        CrashFeedbackActivity activity = Robolectric.buildActivity(CrashFeedbackActivity.class, started).setup().get();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive)).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("com.google.android.gm", mail.getComponent().getPackageName());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("disk gone"));
        assertTrue(activity.isFinishing());

        activity = Robolectric.buildActivity(CrashFeedbackActivity.class, started).setup().get();
        ((Button) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_negative)).performClick();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
