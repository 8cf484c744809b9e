package com.drarivik.backupmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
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
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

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

    /**
     * J12: a main thread that stops running its queue for 5 s gets one anr/anr_*.txt, holding the
     * blocked frame's method name.
     */
    @Test
    public void frozenMainThreadIsSaved() throws Exception {
        final CountDownLatch told = new CountDownLatch(1);
        // Told after CrashHandler's listener, added at app start, has written the file.
        EventManager.getInstance().addListener(new EventManager.OnAnrListener() {
            @Override
            public void onAnr(String anrInfo, long anrKey) {
                told.countDown();
            }
        });
        // Runs any tick left queued from before, so the watcher posts a fresh one.
        shadowOf(Looper.getMainLooper()).idle();

        // The test thread is the main thread: it blocks here without running the queue.
        assertTrue(told.await(7, TimeUnit.SECONDS));

        File[] anrs = CrashHandler.getInstance().findFiles(CrashHandler.getAnrDir(), "anr_");
        assertEquals(1, anrs.length);
        String text = new String(Files.readAllBytes(anrs[0].toPath()), "UTF-8");
        assertTrue(text.contains(".frozenMainThreadIsSaved("));
    }
}
