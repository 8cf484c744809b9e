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
import com.drarivik.backupmaster.engine.ItemInfo;
import com.drarivik.stubs.RootDaemon;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AppsBackupTest {
    private static final String PKG = "com.example.notes";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RootDaemon daemon;

    @After
    public void stopDaemon() {
        daemon.stop_service();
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
        File prefs = new File(data, "data/" + PKG + "/shared_prefs/notes.xml");
        RootItemsTest.write(prefs, "<map/>");
        daemon = new RootDaemon(data);
        ShadowServiceManager.addBinderService(RootUtil.SERVICE_NAME, IInterfaceFactory.class, daemon);

        // the engine's backup scan stops at the wallpaper item (WallpaperManager does not load under
        // this Robolectric), so the apps module scans and backs up here; the restore runs through
        // EngineManager
        Events events = new Events();
        BackupManager apps = new BackupManager(context, events.engine());
        apps.scan();
        assertEquals(PKG, events.items.get(0).packageName);
        assertEquals(1001, events.items.get(0).id);
        assertEquals(0, apps.backupOne(1001));
        File saved = new File(BackupPaths.backupDir + PKG);
        assertEquals("apk bytes", RootItemsTest.read(new File(saved, "base.bmk")));
        assertEquals("<map/>", RootItemsTest.read(new File(saved, "data/shared_prefs/notes.xml")));

        // the app's own APK and the ReadMe for the locale go beside the apps
        assertEquals(0, PackageBackupHelper.checkApkUpdate(context));
        assertTrue(new File(BackupPaths.backupDir + context.getPackageName() + ".apk").isFile());
        assertTrue(PackageBackupHelper.exportReadme(context));
        assertTrue(RootItemsTest.read(new File(BackupPaths.backupDir + "ReadMe.txt")).startsWith("This folder"));

        prefs.delete();
        EngineManager engine = EngineManager.getInstance();
        Screen screen = new Screen();
        engine.scanRestore(screen);
        screen.await(1002, -1);
        int id = -1;
        for (Object info : screen.objects(1005)) {
            if (PKG.equals(((ItemInfo) info).packageName)) {
                id = ((ItemInfo) info).id;
            }
        }
        engine.addRestoreType(id);
        engine.setHandler(screen);
        Message install = screen.await(EngineManager.MSG_INSTALL_APP, -1);
        assertEquals(new File(saved, "base.bmk").getPath(), install.getData().getString("path"));
        screen.await(2002, -1);
        assertEquals("<map/>", RootItemsTest.read(prefs));
    }
}
