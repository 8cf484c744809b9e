package com.drarivik.backupmaster.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.drarivik.backupmaster.aidl.IInterfaceFactory;
import com.drarivik.backupmaster.backup.FileBackupHelper;
import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.config.PathConfig;
import com.drarivik.backupmaster.engine.BackupItem;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.engine.EngineManagerTest;
import com.drarivik.backupmaster.engine.ItemInfo;
import com.drarivik.common.kinfoc.DirUtils;
import com.drarivik.stubs.RootDaemon;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineManagerTest.NoWallpaper.class)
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
        EngineManager.getInstance().release();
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

    private static List<Integer> scannedIds(Screen screen) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object info : screen.objects(1005)) {
            ids.add(((ItemInfo) info).id);
        }
        return ids;
    }

    @Test
    public void rootItemsAreBackedUpAndRestoredThroughTheRootService() throws Exception {
        File data = startDaemon();
        File conf = new File(data, "misc/wifi/wpa_supplicant.conf");
        write(conf, WIFI);
        File layout = new File(data, "data/com.example.home/databases/launcher.db");
        write(layout, "icons");
        File bookmarks = new File(data, "data/com.android.browser/databases/browser.db");
        write(bookmarks, "marks");
        File alarms = new File(data, "data/com.lge.clock/databases/alarms.db");
        write(alarms, "07:00");
        write(new File(data, "data/com.lge.clock/shared_prefs/clock.xml"), "<map/>");
        write(new File(data, "data/com.lge.clock/files/ring"), "bell");
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "Home";
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, home);
        EngineManager engine = EngineManager.getInstance();
        Screen screen = new Screen();

        engine.reset();
        Screen scan = new Screen();
        engine.addHandler(scan);
        scan.await(1002, -1);
        for (int id : new int[] { 4, 8, 9, 10 }) {
            engine.addBackupType(id);
        }
        engine.setHandler(screen);
        screen.await(2002, -1);
        assertEquals(WIFI, read(new File(BackupPaths.wifiBackupPath)));

        for (File f : new File[] { conf, layout, bookmarks, alarms }) {
            f.delete();
        }
        screen.messages.clear();
        scan = new Screen();
        engine.scanRestore(scan);
        scan.await(1002, -1);
        for (int id : new int[] { 4, 8, 9, 10 }) {
            engine.addRestoreType(id);
        }
        engine.setHandler(screen);
        screen.await(2002, -1);
        // each item that came back reports done
        assertEquals(4, screen.objects(2006).size());
        for (Object item : screen.objects(2006)) {
            assertTrue(((BackupItem) item).success);
        }
        assertEquals(WIFI, read(conf));
        assertEquals("icons", read(layout));
        assertEquals("marks", read(bookmarks));
        assertEquals("07:00", read(alarms));
    }

    @Test
    public void rootItemsAreScannedOnlyWhileTheRootServiceAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EngineManager engine = EngineManager.getInstance();
        Screen without = new Screen();
        engine.reset();
        engine.addHandler(without);
        without.await(1002, -1);
        List<Integer> ids = scannedIds(without);
        assertFalse(ids.contains(4) || ids.contains(9) || ids.contains(10));
        assertFalse(FileBackupHelper.getInstance(context).isReady());

        startDaemon();
        Screen with = new Screen();
        engine.reset();
        engine.addHandler(with);
        with.await(1002, -1);
        ids = scannedIds(with);
        assertTrue(ids.contains(4) && ids.contains(9) && ids.contains(10));
        assertTrue(FileBackupHelper.getInstance(context).isReady());

        daemon.stop_service();
        assertTrue(RootUtil.getInstance().getRootState() != 2);
    }

    @Test
    public void bookmarksGoToTheProviderFileWhenTheRootCopyIsEmpty() throws Exception {
        DirUtils.deleteDir(PathConfig.backupDir);
        File data = startDaemon();
        new File(data, "data/com.android.browser").mkdirs();
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(EngineManagerTest.BookmarkProvider.class, "browser");
        Uri bookmarks = Uri.parse("content://browser/bookmarks");
        ContentValues mark = new ContentValues();
        mark.put("title", "Home");
        mark.put("url", "http://example.com/");
        mark.put("visits", 3);
        mark.put("date", 1000);
        mark.put("bookmark", 1);
        context.getContentResolver().insert(bookmarks, mark);
        BookmarkBackup module = new BookmarkBackup(context, null);

        assertEquals(0, module.backup());
        assertEquals(0, module.scanRestore());
        assertTrue(module.getRestoreSize() > 0);
        context.getContentResolver().delete(bookmarks, null, null);
        assertEquals(0, module.restore());
        Cursor cursor = context.getContentResolver().query(bookmarks, null, "url = 'http://example.com/'", null, null);
        assertEquals(1, cursor.getCount());
        cursor.close();
    }

    @Test
    public void wifiRestoreGoesOnWhenTheRadioWillNotComeOn() throws Exception {
        File data = startDaemon();
        write(new File(BackupPaths.wifiBackupPath), WIFI);
        Context context = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        shadowOf(wifi).setWifiModifiable(false);
        int[] result = { -1 };
        Thread restore = new Thread(() -> result[0] = new BackupWifi(context, null).restore());
        restore.setDaemon(true);
        restore.start();
        restore.join(30000);

        assertFalse("restore hangs", restore.isAlive());
        assertEquals(0, result[0]);
        assertEquals(WIFI, read(new File(data, "misc/wifi/wpa_supplicant.conf")));
    }
}
