/*
 * Drives a whole app backup and restore through EngineManager. The test installs a fake package
 * through the shadow package manager and plants its preferences under a temporary data tree. It
 * registers a RootDaemon under RootUtil.SERVICE_NAME so the engine can reach that tree. It then
 * scans, selects the package by the id the scan gave it, backs up and checks the saved files. Next
 * it deletes the preferences, rescans for restore and runs it. The Screen handler answers the
 * install hand-off message so the restore can go on and put the preferences back.
 */
package com.drarivik.backupmaster.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Message;

import com.drarivik.backupmaster.aidl.IInterfaceFactory;
import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.engine.EngineManagerTest;
import com.drarivik.backupmaster.engine.ItemInfo;
import com.drarivik.stubs.RootDaemon;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineManagerTest.NoWallpaper.class)
public class AppsBackupTest {
    /**
     * One name ties the installed package, its data folder and the scan entry picked by idOf
     * together.
     */
    private static final String PKG = "com.example.notes";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RootDaemon daemon;

    @After
    public void stopDaemon() {
        // The engine singleton is released before the daemon stops, so the next test starts from a
        // fresh engine and not this test's engine state.
        EngineManager.getInstance().release();
        daemon.stop_service();
    }

    /** The id the scan gave the test's package. */
    private static int idOf(Screen screen) {
        // The ItemInfo objects arrive as the objects of code 1005 messages; -1 comes back if no
        // scanned item has the test package's name.
        for (Object info : screen.objects(1005)) {
            if (PKG.equals(((ItemInfo) info).packageName)) {
                return ((ItemInfo) info).id;
            }
        }
        return -1;
    }

    @Test
    public void appAndItsDataAreBackedUpAndRestoredThroughTheInstallHandOff() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File apk = tmp.newFile("base.apk");
        RootItemsTest.write(apk, "apk bytes");
        PackageInfo pi = new PackageInfo();
        pi.packageName = PKG;
        pi.versionName = "1.0";
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = PKG;
        pi.applicationInfo.sourceDir = apk.getPath();
        shadowOf(context.getPackageManager()).installPackage(pi);
        File data = tmp.newFolder("data");
        // The layout data/<package>/shared_prefs under the temporary root is the tree the daemon
        // serves.
        File prefs = new File(data, "data/" + PKG + "/shared_prefs/notes.xml");
        RootItemsTest.write(prefs, "<map/>");
        daemon = new RootDaemon(data);
        ShadowServiceManager.addBinderService(RootUtil.SERVICE_NAME, IInterfaceFactory.class, daemon);

        EngineManager engine = EngineManager.getInstance();
        Screen screen = new Screen();
        engine.reset();
        engine.scanBackup(screen);
        // idOf reads the scan's messages, so the scan must have finished (code 1002, any arg1)
        // before an item is selected.
        screen.await(1002, -1);
        engine.addBackupType(idOf(screen));
        engine.runSelected(screen);
        screen.await(2002, -1);
        File saved = new File(BackupPaths.backupDir + PKG);
        // The APK is saved as base.bmk in a folder named after the package, and the package's data
        // keeps its path below a data/ subfolder.
        assertEquals("apk bytes", RootItemsTest.read(new File(saved, "base.bmk")));
        assertEquals("<map/>", RootItemsTest.read(new File(saved, "data/shared_prefs/notes.xml")));

        // the app's own APK and the ReadMe for the locale go beside the apps
        assertTrue(new File(BackupPaths.backupDir + context.getPackageName() + ".apk").isFile());
        assertTrue(RootItemsTest.read(new File(BackupPaths.backupDir + "ReadMe.txt")).startsWith("This folder"));

        // Removing the preferences makes the final read prove that the restore wrote them back.
        prefs.delete();
        // Clearing stops await from matching the backup run's 1002 and 2002 messages.
        screen.messages.clear();
        engine.scanRestore(screen);
        screen.await(1002, -1);
        engine.addRestoreType(idOf(screen));
        engine.runSelected(screen);
        // Screen releases the semaphore carried in this message as it handles it, which lets the
        // engine's worker continue; the message's "path" must name the saved base.bmk.
        Message install = screen.await(EngineManager.MSG_INSTALL_APP, -1);
        assertEquals(new File(saved, "base.bmk").getPath(), install.getData().getString("path"));
        screen.await(2002, -1);
        assertEquals("<map/>", RootItemsTest.read(prefs));
    }
}
