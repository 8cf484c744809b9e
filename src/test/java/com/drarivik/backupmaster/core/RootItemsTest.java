/*
 * Exercises the backup modules that need the root service or the system providers. Most tests
 * start a RootDaemon over a temporary data tree, plant files there and drive EngineManager through
 * scan, select and run for backup, restore and delete. Each step waits on a Screen handler's
 * messages. Other tests call AlarmBackup, ContentRestorer, DbSchemaUtils, BookmarkBackup and
 * BackupWifi directly against TableProvider or shadowed system services. The teardown releases the
 * engine and removes the shared alarm backup file.
 */
package com.drarivik.backupmaster.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiManager;

import com.drarivik.backupmaster.activity.TableProvider;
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
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineManagerTest.NoWallpaper.class)
public class RootItemsTest {
    /**
     * A minimal wpa_supplicant network block, compared byte for byte after a restore.
     */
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
        // the backup folder outlives each test, and an alarm file there hides the root copy
        new File(BackupPaths.alarmBackupFile).delete();
        // Tests that never start the daemon leave this null.
        if (daemon != null) {
            daemon.stop_service();
        }
    }

    /**
     * Creates missing parent folders and overwrites any existing content with the UTF-8 bytes.
     */
    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    /**
     * Collects the ids of every code 1005 ItemInfo in arrival order.
     */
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
        // Paths under the temporary root mirror the phone's /data layout that the daemon serves.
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
        // The home intent resolves to com.example.home, which matches the package of the
        // launcher.db planted above.
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = "com.example.home";
        home.activityInfo.name = "Home";
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, home);
        EngineManager engine = EngineManager.getInstance();
        Screen screen = new Screen();

        engine.reset();
        // The scan gets its own Screen, so its messages never mix with the run's code 2006
        // messages counted later.
        Screen scan = new Screen();
        engine.scanBackup(scan);
        scan.await(1002, -1);
        // The same four ids are used for backup, restore and delete, so each run should report
        // four items.
        for (int id : new int[] { 4, 8, 9, 10 }) {
            engine.addBackupType(id);
        }
        engine.runSelected(screen);
        screen.await(2002, -1);
        assertEquals(WIFI, read(new File(BackupPaths.wifiBackupPath)));

        // The originals are deleted so the reads after the restore prove the files came back; the
        // clock's prefs and files are left in place.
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
        engine.runSelected(screen);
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

        // deleting those backups reports each item done
        screen.messages.clear();
        scan = new Screen();
        // Deleting follows the same order as backup and restore: scan first, then select, then
        // run.
        engine.scanRemove(scan);
        scan.await(1002, -1);
        for (int id : new int[] { 4, 8, 9, 10 }) {
            engine.addDeleteType(id);
        }
        engine.deleteSelected(screen);
        screen.await(2002, -1);
        assertEquals(4, screen.objects(2006).size());
        for (Object item : screen.objects(2006)) {
            assertTrue(((BackupItem) item).success);
        }
        // Deleting the wifi item removes its backup file.
        assertFalse(new File(BackupPaths.wifiBackupPath).exists());
    }

    @Test
    public void rootItemsAreScannedOnlyWhileTheRootServiceAnswers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        EngineManager engine = EngineManager.getInstance();
        Screen without = new Screen();
        engine.reset();
        // No daemon is registered yet, so the root-only ids must be missing; id 8 is not checked
        // here.
        engine.scanBackup(without);
        without.await(1002, -1);
        List<Integer> ids = scannedIds(without);
        assertFalse(ids.contains(4) || ids.contains(9) || ids.contains(10));
        assertFalse(FileBackupHelper.getInstance(context).isReady());

        startDaemon();
        Screen with = new Screen();
        // The engine is reset before each scan, so the second scan's list reflects only the daemon
        // now answering.
        engine.reset();
        engine.scanBackup(with);
        with.await(1002, -1);
        ids = scannedIds(with);
        assertTrue(ids.contains(4) && ids.contains(9) && ids.contains(10));
        assertTrue(FileBackupHelper.getInstance(context).isReady());

        daemon.stop_service();
        // Once the daemon stops, the root state must no longer be 2.
        assertTrue(RootUtil.getInstance().getRootState() != 2);
    }

    private static int count(Uri uri) {
        // A null projection makes TableProvider return every column, and the count is simply the
        // number of rows.
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /**
     * Copies one row, chosen by cursor position, into ContentValues so single columns can be
     * checked.
     */
    private static ContentValues row(Uri uri, int position) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        cursor.moveToPosition(position);
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorRowToContentValues(cursor, values);
        cursor.close();
        return values;
    }

    @Test
    public void alarmsWithAPercentSignOrANullColumnAreBackedUpAndRestoredOnce() throws Exception {
        // A TableProvider under this authority serves the alarms, all in its "alarm" table.
        Robolectric.setupContentProvider(TableProvider.class, "com.android.alarmclock");
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri uri = Uri.parse("content://com.android.alarmclock/alarm");
        ContentValues alarm = new ContentValues();
        alarm.put("hour", 7);
        // A label with a percent sign and, below, a null label are the two edge values the backup
        // must carry.
        alarm.put("label", "wake 100%");
        resolver.insert(uri, alarm);
        // Reusing the same ContentValues works because TableProvider.insert stored a copy of the
        // first alarm.
        alarm.put("hour", 8);
        alarm.putNull("label");
        resolver.insert(uri, alarm);
        // The alarm backup file's folder may not exist yet in a fresh run, so it is made before
        // the backup.
        new File(BackupPaths.alarmBackupFile).getParentFile().mkdirs();
        AlarmBackup alarms = new AlarmBackup(RuntimeEnvironment.getApplication(), null);

        assertEquals(0, alarms.backup());
        // both alarms are still on the phone, so none is added again
        assertEquals(0, alarms.restore());
        assertEquals(2, count(uri));
        // Clearing the table lets the second restore add the alarms, and the first row must keep
        // its percent-sign label.
        resolver.delete(uri, null, null);
        assertEquals(0, alarms.restore());
        assertEquals("wake 100%", row(uri, 0).getAsString("label"));
    }

    @Test
    public void aBookmarkTableRestoreKeepsNullsSetsPositionAndStopsOnCancel() throws Exception {
        final ContentRestorer restorer = new ContentRestorer(RuntimeEnvironment.getApplication(), null);
        // A one-element array lets the anonymous provider flip the flag; it resets itself, so only
        // the first query after arming cancels.
        final boolean[] cancelOnQuery = { false };
        TableProvider browser = new TableProvider() {
            @Override
            public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
                if (cancelOnQuery[0]) {
                    cancelOnQuery[0] = false;
                    restorer.cancel();
                }
                return super.query(uri, projection, selection, args, order);
            }
        };
        // The provider is registered straight under the "browser" authority, and the test also
        // inserts into the provider object directly.
        ShadowContentResolver.registerProviderInternal("browser", browser);
        Uri uri = Uri.parse("content://browser/bookmarks");
        ContentValues mark = new ContentValues();
        mark.put("title", "home");
        mark.putNull("url");
        browser.insert(uri, mark);
        List<String> fields = Arrays.asList("title", "url");
        String file = new File(tmp.getRoot(), "bookmarks.lb").getPath();
        assertEquals(0, restorer.backupTable(uri, fields, file));

        // A different row is put in first, so the restored bookmark must land at position 1.
        browser.delete(uri, null, null);
        mark.put("url", "news.example");
        browser.insert(uri, mark);
        assertEquals(0, restorer.restoreTable(uri, file, fields));
        // The restored row keeps its null url and gets a position of "-1", a column not among the
        // saved fields.
        ContentValues restored = row(uri, 1);
        assertEquals("home", restored.getAsString("title"));
        assertNull(restored.get("url"));
        assertEquals("-1", restored.getAsString("position"));

        // a cancel that comes while the restore is under way stops it
        browser.delete(uri, null, null);
        browser.insert(uri, mark);
        cancelOnQuery[0] = true;
        // The cancel comes on the restore's query, so restoreTable returns 1 and only the row
        // inserted just before stays.
        assertEquals(1, restorer.restoreTable(uri, file, fields));
        assertEquals(1, count(uri));
    }

    @Test
    public void schemasThatCannotBeReadDoNotMatch() {
        // create(null) opens in-memory databases, so nothing is written to disk.
        SQLiteDatabase one = SQLiteDatabase.create(null);
        SQLiteDatabase two = SQLiteDatabase.create(null);
        one.execSQL("CREATE TABLE [my marks] (title TEXT)");
        two.execSQL("CREATE TABLE [my marks] (title TEXT, url TEXT)");
        // the column query fails on the name with a space
        assertFalse(DbSchemaUtils.isSchemaSame(one, two));
        // Comparing against a closed database must also give false rather than throw.
        two.close();
        assertFalse(DbSchemaUtils.isSchemaSame(one, two));
        one.close();
    }

    @Test
    public void bookmarksGoToTheProviderFileWhenTheRootCopyIsEmpty() throws Exception {
        // The backup folder is wiped so no file left by an earlier test can be picked up.
        DirUtils.deleteDir(PathConfig.backupDir);
        File data = startDaemon();
        // The browser folder exists but holds no database, so the root copy has nothing to save.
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
        // After the backup, a scan for restore must succeed and report a size above zero.
        assertEquals(0, module.scanRestore());
        assertTrue(module.getRestoreSize() > 0);
        context.getContentResolver().delete(bookmarks, null, null);
        assertEquals(0, module.restore());
        // Exactly one row with the saved url must come back after the provider was emptied.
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
        // Wifi is off and cannot be changed, so the restore cannot turn the radio on.
        shadowOf(wifi).setWifiState(WifiManager.WIFI_STATE_DISABLED);
        shadowOf(wifi).setWifiModifiable(false);
        int[] result = { -1 };
        // The restore runs on a daemon thread joined for at most 30 seconds, so a hang fails the
        // assertion below instead of blocking the test run.
        Thread restore = new Thread(() -> result[0] = new BackupWifi(context, null).restore());
        restore.setDaemon(true);
        restore.start();
        restore.join(30000);

        assertFalse("restore hangs", restore.isAlive());
        assertEquals(0, result[0]);
        // The configuration must be written back into the daemon's tree at misc/wifi even though
        // wifi stayed off.
        assertEquals(WIFI, read(new File(data, "misc/wifi/wpa_supplicant.conf")));
    }
}
