package com.drarivik.backupmaster.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.drarivik.backupmaster.aidl.IInterfaceFactory;
import com.drarivik.backupmaster.backup.FileBackupHelper;
import com.drarivik.backupmaster.config.BackupPaths;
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
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RootItemsTest {
    private static final String WIFI = "network={\n\tssid=\"home\"\n}\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private RootDaemon daemon;

    /** The phone's /data tree as the root daemon stand-in serves it. */
    private File startDaemon() throws Exception {
        File data = tmp.newFolder("data");
        daemon = new RootDaemon(data);
        ShadowServiceManager.addBinderService(RootUtil.SERVICE_NAME, IInterfaceFactory.class, daemon);
        return data;
    }

    @After
    public void stopDaemon() {
        if (daemon != null) {
            daemon.stop_service();
        }
    }

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void wifiConfigIsBackedUpAndRestoredThroughTheRootService() throws Exception {
        File conf = new File(startDaemon(), "misc/wifi/wpa_supplicant.conf");
        write(conf, WIFI);
        new File(BackupPaths.wifiBackupPath).getParentFile().mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        BackupWifi wifi = new BackupWifi(context, new Events().engine());

        assertEquals(0, wifi.scan());
        assertEquals(1, wifi.getItemCount());
        assertEquals(0, wifi.backup());
        assertEquals(WIFI, read(new File(BackupPaths.wifiBackupPath)));

        conf.delete();
        assertEquals(0, wifi.restore());
        assertEquals(WIFI, read(conf));
    }

    @Test
    public void rootItemsAreScannedOnlyWhileTheRootServiceAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // the restore scan of category 1: WallpaperManager cannot load under this Robolectric
        Events without = new Events();
        new BackupTaskManager(context, without.engine(), without.callback()).scanRestore();
        new BackupController(context, without.engine(), without.callback()).startBackup();
        assertFalse(without.ids().contains(9) || without.ids().contains(10) || without.ids().contains(4));
        assertFalse(FileBackupHelper.getInstance(context).isReady());

        startDaemon();
        Events with = new Events();
        new BackupTaskManager(context, with.engine(), with.callback()).scanRestore();
        new BackupController(context, with.engine(), with.callback()).startBackup();
        assertTrue(with.ids().contains(9) && with.ids().contains(10) && with.ids().contains(4));
        assertTrue(FileBackupHelper.getInstance(context).isReady());

        daemon.stop_service();
        assertEquals(0, RootUtil.getInstance().getRootState());
    }
}
