package com.drarivik.backupmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drarivik.backupmaster.utils.AppConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BackupMasterApplicationTest {

    /** J1: the manifest's application class starts and sets up config, crash handler and process. */
    @Test
    public void startsFromManifest() {
        Application app = RuntimeEnvironment.getApplication();
        assertSame(app, BackupMasterApplication.getInstance());
        assertSame(app, AppConfig.getInstance().getContext());
        assertEquals(app.getApplicationInfo().dataDir + "/", AppConfig.getDataDir());
        // By name: a sandbox with another class loader holds its own CrashHandler class.
        assertEquals(CrashHandler.class.getName(), Thread.getDefaultUncaughtExceptionHandler().getClass().getName());
        assertFalse(BackupMasterApplication.getInstance().getCurrentProcessName().isEmpty());
        assertFalse(ProcessState.isServiceProcess());
    }

    /** An OOM anywhere in the cause chain gets the memory figures, not logcat. */
    @Test
    public void outOfMemoryIsFoundInTheCauseChain() {
        Throwable ex = new RuntimeException(new OutOfMemoryError("heap"));
        assertTrue(AppInitializer.isOutOfMemory(ex));
        assertFalse(AppInitializer.isOutOfMemory(new RuntimeException("no")));
    }

    /** Logcat is attached only when no frame is the app's own. */
    @Test
    public void logcatOnlyForCrashesOutsideTheApp() {
        Throwable own = new IllegalStateException();
        Throwable framework = new IllegalStateException();
        framework.setStackTrace(new StackTraceElement[] {
                new StackTraceElement("android.view.View", "draw", "View.java", 1) });
        assertFalse(AppInitializer.shouldAttachLogcat(own));
        assertTrue(AppInitializer.shouldAttachLogcat(framework));
    }
}
