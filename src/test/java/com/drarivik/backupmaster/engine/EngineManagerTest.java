/*
 * Runs EngineManager's scan, backup, restore, removal and storage-info jobs under Robolectric,
 * against SMS and call-log content providers whose rows live in in-memory SQLite tables. Each job
 * reports to a Recorder handler. The Recorder copies every message and, like a screen, releases
 * any semaphore a message carries. Its await method pumps the main looper until a given message
 * code shows up. Each job's scan must report before types are added and runSelected or
 * deleteSelected is called. setUp wipes the backup folder and refills the providers, and tearDown
 * releases the manager obtained in setUp.
 */
package com.drarivik.backupmaster.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.app.WallpaperManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.CallLog;

import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.config.PathConfig;
import com.drarivik.backupmaster.utils.AppConfig;
import com.drarivik.common.kinfoc.DirUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephony;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * The engine jobs as the screens start them, with stand-ins for the phone's SMS and call log.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineManagerTest.NoWallpaper.class)
public class EngineManagerTest {

    /**
     * Robolectric's own WallpaperManager shadow can't load on SDK 35 (it names an SDK 36 class),
     * so the phone here has no wallpaper.
     */
    @Implements(WallpaperManager.class)
    public static class NoWallpaper {
        @Implementation
        protected Drawable getDrawable() {
            return null;
        }
    }

    /** A phone table held in memory. */
    public abstract static class TableProvider extends ContentProvider {
        /**
         * Each provider instance owns its own database, opened in onCreate; every call ignores the
         * URI and works on the single table t.
         */
        SQLiteDatabase db;

        abstract String createSql();

        @Override
        public boolean onCreate() {
            // A null path opens an in-memory database, so its rows last only as long as this
            // provider instance.
            db = SQLiteDatabase.create(null);
            db.execSQL(createSql());
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return db.query("t", projection, selection, args, null, null, sort);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return Uri.withAppendedPath(uri, String.valueOf(db.insert("t", null, values)));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("t", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return db.update("t", values, selection, args);
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }
    }

    /**
     * The columns match those addSms fills, and INTEGER PRIMARY KEY makes _id assigned
     * automatically.
     */
    public static class SmsProvider extends TableProvider {
        @Override
        String createSql() {
            return "CREATE TABLE t (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT,"
                    + " date INTEGER, type INTEGER, body TEXT, read INTEGER)";
        }
    }

    /**
     * The columns match the call rows setUp inserts through CallLog.Calls.CONTENT_URI.
     */
    public static class CallLogProvider extends TableProvider {
        @Override
        String createSql() {
            return "CREATE TABLE t (_id INTEGER PRIMARY KEY, number TEXT, name TEXT, type INTEGER,"
                    + " date INTEGER, duration INTEGER, new INTEGER)";
        }
    }

    public static class MediaProvider extends TableProvider {
        @Override
        String createSql() {
            return "CREATE TABLE t (_id INTEGER PRIMARY KEY, _data TEXT, title TEXT, mime_type TEXT,"
                    + " is_ringtone INTEGER, is_notification INTEGER, is_alarm INTEGER, is_music INTEGER)";
        }
    }

    public static class BookmarkProvider extends TableProvider {
        @Override
        String createSql() {
            return "CREATE TABLE t (_id INTEGER PRIMARY KEY, title TEXT, url TEXT, visits INTEGER,"
                    + " date INTEGER, bookmark INTEGER, position INTEGER)";
        }
    }

    /** Keeps every message and answers the hand-offs as a screen would. */
    static class Recorder extends Handler {
        /**
         * Copies of every message in arrival order; objects and detail search this list.
         */
        final List<Message> messages = new ArrayList<Message>();

        Recorder() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The looper recycles a Message once handleMessage returns, so a copy is kept rather
            // than msg itself.
            messages.add(Message.obtain(msg));
            if (msg.what == EngineManager.MSG_DEFAULT_SMS_PACKAGE) {
                // The package name is taken from the message's bundle and set on the telephony
                // shadow, so the requested default SMS app takes effect as if a screen had granted
                // the request.
                ShadowTelephony.ShadowSms.setDefaultSmsPackage(msg.getData().getString("package"));
            }
            // The semaphore may be carried directly or inside a BackupItem; releasing it wakes any
            // thread blocked acquiring it, which would otherwise stay blocked.
            if (msg.obj instanceof Semaphore) {
                ((Semaphore) msg.obj).release();
            } else if (msg.obj instanceof BackupItem && ((BackupItem) msg.obj).semaphore != null) {
                ((BackupItem) msg.obj).semaphore.release();
            }
        }

        /**
         * Returns the payloads of all recorded messages with this code, in arrival order, or an
         * empty list if there are none.
         */
        List<Object> objects(int what) {
            List<Object> found = new ArrayList<Object>();
            for (Message m : messages) {
                if (m.what == what) {
                    found.add(m.obj);
                }
            }
            return found;
        }

        /**
         * Returns the first ItemDetail under code 1006 whose id matches, or null. A category that
         * never reported therefore fails the caller's assertion with a NullPointerException.
         */
        ItemDetail detail(int id) {
            for (Object o : objects(1006)) {
                if (((ItemDetail) o).id == id) {
                    return (ItemDetail) o;
                }
            }
            return null;
        }

        /** Lets the worker run until the message with the code arrives. */
        Recorder await(int what) throws InterruptedException {
            // Each round runs the messages posted to the paused main looper, then sleeps 10 ms so
            // background threads can post more. The 2000 rounds cap the wait near 20 seconds
            // before the assertion fails.
            for (int i = 0; i < 2000 && objects(what).isEmpty(); i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            assertFalse("no message " + what, objects(what).isEmpty());
            return this;
        }
    }

    /**
     * The authority sms matches the SmsProvider registered in setUp, so reads and writes here
     * reach that table.
     */
    private final Uri sms = Uri.parse("content://sms/");
    private EngineManager manager;

    @Before
    public void setUp() {
        AppConfig.getInstance().init(RuntimeEnvironment.getApplication());
        // the backup folder's path is fixed once per class loader, so it outlives each test
        DirUtils.deleteDir(PathConfig.backupDir);
        // Registering the providers anew in each test gives fresh empty tables before the rows
        // below are added.
        Robolectric.setupContentProvider(SmsProvider.class, "sms");
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        // Four SMS rows dated 1000 to 4000, two from the same address and one with an empty body.
        addSms("5550001", 1000, "hello");
        addSms("5550002", 2000, "see you");
        addSms("5550003", 3000, "");
        addSms("5550001", 4000, "ok");
        // Three call rows with i from 1 to 3: numbers 5550001 to 5550003, type i and date i *
        // 1000, so the later deletes of date >= 2000 remove two of them.
        for (int i = 1; i <= 3; i++) {
            ContentValues values = new ContentValues();
            values.put("number", "555000" + i);
            values.put("type", i);
            values.put("date", i * 1000);
            values.put("duration", 60);
            RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        }
        manager = EngineManager.getInstance();
    }

    @After
    public void tearDown() {
        manager.release();
    }

    private void addSms(String address, long date, String body) {
        ContentValues values = new ContentValues();
        values.put("thread_id", 1);
        values.put("address", address);
        values.put("date", date);
        values.put("type", 1);
        values.put("body", body);
        values.put("read", 1);
        RuntimeEnvironment.getApplication().getContentResolver().insert(sms, values);
    }

    /**
     * Counts every row at the URI with no selection, then closes the cursor; used to see how many
     * rows a restore left.
     */
    private int count(Uri uri) {
        Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
        int n = cursor.getCount();
        cursor.close();
        return n;
    }

    /** Scans, then backs up SMS and call log the way BackupActivity does. */
    private Recorder backUp() throws InterruptedException {
        // The scan must report code 1002 before categories 1 and 3 are added and the run starts;
        // the returned Recorder has already seen code 2002.
        manager.reset();
        Recorder scan = new Recorder();
        manager.scanBackup(scan);
        scan.await(1002);
        manager.addBackupType(1);
        manager.addBackupType(3);
        Recorder run = new Recorder();
        manager.runSelected(run);
        return run.await(2002);
    }

    @Test
    public void backupScanReportsCategoriesAndCounts() throws InterruptedException {
        manager.reset();
        Recorder h = new Recorder();
        manager.scanBackup(h);
        h.await(1002);

        List<Object> starts = h.objects(1003);
        // The first three category starts arrive as 0, 1 and 3.
        assertEquals(0, ((CategoryStartEvent) starts.get(0)).category);
        assertEquals(1, ((CategoryStartEvent) starts.get(1)).category);
        assertEquals(3, ((CategoryStartEvent) starts.get(2)).category);
        // The counts 4 and 3 match the four SMS rows and three call rows put in by setUp.
        assertEquals(4, h.detail(1).count);
        assertEquals(4, h.detail(1).itemCount);
        assertEquals(3, h.detail(3).count);
        // Each code-1005 message is matched by one code-1006 detail.
        assertEquals(h.objects(1005).size(), h.objects(1006).size());
    }

    @Test
    public void backupWritesFilesAndFinishes() throws InterruptedException {
        Recorder run = backUp();

        assertFalse(((FinishInfo) run.objects(2002).get(0)).canceled);
        assertTrue(((BackupItem) run.objects(2006).get(0)).success);
        // A length above 20 bytes rules out an empty or near-empty backup file.
        assertTrue(new File(BackupPaths.smsBackupPath).length() > 20);
        assertTrue(new File(BackupPaths.callLogFile).length() > 20);
        assertTrue(EngineManager.getLastUpdateTime() > 0);
    }

    @Test
    public void restorePutsDeletedRowsBackOnce() throws InterruptedException {
        backUp();
        // Deleting date >= 2000 leaves one SMS and one call, both dated 1000.
        RuntimeEnvironment.getApplication().getContentResolver().delete(sms, "date >= 2000", null);
        RuntimeEnvironment.getApplication().getContentResolver().delete(CallLog.Calls.CONTENT_URI, "date >= 2000", null);

        Recorder scan = new Recorder();
        manager.scanRestore(scan);
        scan.await(1002);
        // The restore scan still counts 4 and 3, the rows held in the backup files, not the 1 and
        // 1 left in the providers.
        assertEquals(4, scan.detail(1).count);
        assertEquals(3, scan.detail(3).count);

        manager.addRestoreType(1);
        manager.addRestoreType(3);
        Recorder run = new Recorder();
        manager.runSelected(run);
        run.await(2002);

        // One kept row plus three restored gives 4 SMS, and one plus two gives 3 calls. Had the
        // kept rows been written again, the counts would be 5 and 4.
        assertEquals(4, count(sms));
        assertEquals(3, count(CallLog.Calls.CONTENT_URI));
        // the screen was asked once to let this app be the default SMS app, which it then gave back
        assertEquals(1, run.objects(4007).size());
        assertEquals(2, run.objects(EngineManager.MSG_DEFAULT_SMS_PACKAGE).size());
    }

    @Test
    public void restoreStoppedAtTheSmsQuestionEndsCanceled() throws InterruptedException {
        backUp();
        RuntimeEnvironment.getApplication().getContentResolver().delete(sms, "date >= 2000", null);
        Recorder scan = new Recorder();
        manager.scanRestore(scan);
        scan.await(1002);

        manager.addRestoreType(1);
        manager.addRestoreType(3);
        Recorder run = new Recorder() {
            @Override
            public void handleMessage(Message msg) {
                // Stopping inside the handler, before super releases the semaphore, puts the stop
                // in place before anything blocked on that answer resumes.
                if (msg.what == 4007) {
                    manager.stop();
                }
                super.handleMessage(msg);
            }
        };
        manager.runSelected(run);
        run.await(2002);

        assertTrue(((FinishInfo) run.objects(2002).get(0)).canceled);
        // Only the one SMS left by the delete remains, so no SMS row was restored after the stop.
        assertEquals(1, count(sms));
    }

    @Test
    public void removeScanFindsBackupsAndRemovalDeletesThem() throws InterruptedException {
        backUp();

        manager.reset();
        Recorder scan = new Recorder();
        manager.scanRemove(scan);
        scan.await(1002);
        // One backup run made one file per category, so each category counts 1.
        assertEquals(1, scan.detail(1).count);
        assertEquals(1, scan.detail(3).count);

        manager.addDeleteType(1);
        manager.addDeleteType(3);
        Recorder run = new Recorder();
        manager.deleteSelected(run);
        run.await(2002);

        assertFalse(new File(BackupPaths.smsBackupPath).exists());
        assertFalse(new File(BackupPaths.callLogFile).exists());
    }

    @Test
    public void storageInfoSendsCountsNotBackedUp() throws InterruptedException {
        Recorder h = new Recorder();
        manager.requestStorageInfo(h);
        h.await(3003);

        // setUp wiped the backup folder, so none of the four SMS are backed up. The loop keeps the
        // last stage-1 ProgressMessage sent under code 3004.
        ProgressMessage smsCounts = null;
        for (Object o : h.objects(3004)) {
            if (((ProgressMessage) o).stage == 1) {
                smsCounts = (ProgressMessage) o;
            }
        }
        assertEquals(4, smsCounts.newCount);
        assertEquals(4, smsCounts.localCount);
        assertEquals(4, manager.getNewSmsCount());
    }
}
