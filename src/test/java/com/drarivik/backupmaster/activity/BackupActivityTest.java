/*
 * Runs the backup and restore screen end to end under Robolectric, over test content providers for
 * SMS, call log, contacts and media. It also checks BackupManager's category flow and the ringtone
 * and wallpaper items directly. setUp empties the backup folder, mounts external storage with
 * ample free blocks, makes another app the default SMS app, and seeds two calls and two contacts;
 * each screen test then registers its SMS provider through setUpSms. The engine works on its own
 * thread, so runUntil pumps the main looper until a condition holds or 30 s pass. tearDown clears
 * HeldSms's latch and releases the EngineManager instance after each test.
 */
package com.drarivik.backupmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.MediaStore;
import android.provider.Settings;
import android.provider.Telephony;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.config.PathConfig;
import com.drarivik.backupmaster.core.RingtoneBackup;
import com.drarivik.backupmaster.core.WallpaperBackupItem;
import com.drarivik.backupmaster.engine.BackupItem;
import com.drarivik.backupmaster.engine.CategoryStartEvent;
import com.drarivik.backupmaster.engine.CategorySwitchEvent;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.engine.EngineManagerTest;
import com.drarivik.backupmaster.engine.ItemDetail;
import com.drarivik.backupmaster.engine.ItemInfo;
import com.drarivik.backupmaster.utils.SizeFormatter;
import com.drarivik.common.kinfoc.DirUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephony;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The backup and restore screens over stand-in SMS, call-log and contacts providers (J4, J5, J6).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EngineManagerTest.NoWallpaper.class)
public class BackupActivityTest {
    /**
     * Made the default SMS app in setUp, so a restore must ask to switch to this app and later
     * back to this package; answerSmsSwitch checks both requests.
     */
    private static final String OTHER_SMS_APP = "com.example.sms";

    ContentResolver resolver;
    ActivityController<BackupActivity> screen;

    /** An SMS provider that holds the backup's query until the test lets it go. */
    public static class HeldSms extends EngineManagerTest.SmsProvider {
        /**
         * The provider is created by Robolectric, not by the test, so the test reaches it only
         * through this static latch. While it is null, queries go straight through.
         */
        static CountDownLatch release;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection,
                String[] args, String order) {
            // Only queries with a sort order wait. count() passes a null order, so the test's own
            // counting is never held.
            if (order != null && release != null) {
                try {
                    // The querying thread blocks here until stopDialogDuringRunStopsIt counts
                    // down, keeping the run in progress while the stop dialog is used.
                    release.await();
                } catch (InterruptedException e) {
                    // If interrupted, the thread restores its interrupt flag and still answers the
                    // query.
                    Thread.currentThread().interrupt();
                }
            }
            return super.query(uri, projection, selection, args, order);
        }
    }

    @Before
    public void setUp() {
        // Each test starts from an empty backup folder (the paths are fixed for the whole run).
        DirUtils.deleteDir(PathConfig.backupDir);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Ample free space, so the size check passes; scanListsItemsWithSizesAndGuardsTheButton
        // drops this to 0 to trigger the space dialog.
        setFreeBlocks(100000);
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(OTHER_SMS_APP);
        Robolectric.setupContentProvider(EngineManagerTest.CallLogProvider.class, CallLog.AUTHORITY);
        // Contacts rows are stored by the generic TableProvider under the contacts authority, and
        // restoreScreenPutsDeletedRowsBack counts them afterwards.
        Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
        resolver.insert(CallLog.Calls.CONTENT_URI, call("555-0101", "1000"));
        resolver.insert(CallLog.Calls.CONTENT_URI, call("555-0102", "2000"));
        // Each contact adds two Data rows, a name and a phone, so the two contacts make the 4 rows
        // the restore test expects back.
        contact(1, "Ann", "555-0101");
        contact(2, "Bob", "555-0102");
    }

    @After
    public void tearDown() {
        HeldSms.release = null;
        EngineManager.getInstance().release();
    }

    private void setUpSms(Class<? extends EngineManagerTest.SmsProvider> type) {
        // SMS is registered per test, not in setUp, so stopDialogDuringRunStopsIt can use HeldSms
        // in place of the plain provider; the two messages are inserted after registration.
        Robolectric.setupContentProvider(type, "sms");
        resolver.insert(Telephony.Sms.CONTENT_URI, message("555-0101", "1000", "hello"));
        resolver.insert(Telephony.Sms.CONTENT_URI, message("555-0102", "2000", "see you"));
    }

    private void contact(long id, String name, String phone) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.RAW_CONTACT_ID, id);
        values.put(ContactsContract.Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, name);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
        // The same ContentValues is reused and only MIMETYPE and DATA1 change, so the phone row
        // keeps the name row's raw contact id.
        values.put(ContactsContract.Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
        values.put(ContactsContract.Data.DATA1, phone);
        resolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    private int count(Uri uri) {
        Cursor cursor = resolver.query(uri, null, null, null, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    private static ContentValues message(String address, String date, String body) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("date", date);
        values.put("type", "1");
        values.put("body", body);
        values.put("read", "1");
        return values;
    }

    private static ContentValues call(String number, String date) {
        ContentValues values = new ContentValues();
        values.put("number", number);
        values.put("name", "");
        values.put("type", "1");
        values.put("date", date);
        values.put("duration", "30");
        return values;
    }

    /**
     * Registers 200000 total blocks with the given count both free and available, for the path the
     * backup checks for space.
     */
    private static void setFreeBlocks(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 200000, blocks, blocks);
    }

    /** Runs the main looper while the engine's worker thread works, until done holds. */
    private static void runUntil(BooleanSupplier done) {
        // Gives up after 30 s, so a flow that never reaches the condition fails with "timed out"
        // instead of hanging the run.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // idleFor advances the looper clock by 20 ms and runs whatever is due, so delayed
            // posts fire. The 2 ms sleep gives the worker thread real time to make progress
            // between steps.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private BackupActivity scan(Intent intent) {
        screen = Robolectric.buildActivity(BackupActivity.class, intent).setup();
        BackupActivity activity = screen.get();
        // Returns only after the scanning flag clears, so callers see the finished list.
        runUntil(() -> !activity.scanning);
        return activity;
    }

    private static Intent backupIntent() {
        return new Intent(RuntimeEnvironment.getApplication(), BackupActivity.class);
    }

    /** The bound row of the item with this title, or null. */
    private static View row(BackupActivity activity, int titleId) {
        // Builds each child row through the adapter's getChildView, as the list would, and matches
        // its title text to the string resource. The first match wins.
        BackupListAdapter adapter = activity.listAdapter;
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                View row = adapter.getChildView(group, child, false, null, activity.groupList);
                TextView title = (TextView) row.findViewById(R.id.backuplist_item_title);
                if (title.getText().toString().equals(activity.getString(titleId))) {
                    return row;
                }
            }
        }
        return null;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Presses the button and waits for the result screen; the finished screen then goes. */
    private Intent runToResult(BackupActivity activity) {
        // btn_delete is the one action button: it starts a backup or restore, and pressed during a
        // run it opens the stop dialog.
        activity.findViewById(R.id.btn_delete).performClick();
        return awaitResult(activity);
    }

    private Intent awaitResult(BackupActivity activity) {
        Intent[] found = new Intent[1];
        runUntil(() -> {
            // Drains every started intent on each pass and keeps the FinishActivity one, so
            // intents started earlier, such as dialogs' helpers, cannot hide it.
            for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null
                        && next.getComponent().getClassName().equals(FinishActivity.class.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        // Destroys the screen once the result screen has been started, so the finished activity
        // does not outlive the test.
        screen.pause().stop().destroy();
        return found[0];
    }

    @Test
    public void scanListsItemsWithSizesAndGuardsTheButton() {
        setUpSms(EngineManagerTest.SmsProvider.class);
        // With zero free blocks the checked items cannot fit, which is the case the space dialog
        // guards.
        setFreeBlocks(0);
        BackupActivity activity = scan(backupIntent());
        // The header folds away and the groups holding items open.
        runUntil(() -> activity.groupList.isGroupExpanded(0));
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.collapsed_content_height),
                activity.headerView.getLayoutParams().height);

        View smsRow = row(activity, R.string.backup_item_sms);
        // Two messages at 200 each give 400, the size the SMS row is expected to show.
        assertEquals(SizeFormatter.format(2 * 200, "#0.0"), text(smsRow, R.id.backuplist_item_size));
        assertEquals(SizeFormatter.format(2 * 200, "#0.0"),
                text(row(activity, 0x7f090063), R.id.backuplist_item_size));

        // The checked items are larger than the free space: the space dialog, no run.
        activity.findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The tip shows the selected size and the free size, which is 0 here.
        assertEquals(activity.getString(0x7f090042, SizeFormatter.formatSize(activity.selectedSize),
                SizeFormatter.formatSize(0)), text(dialog.getWindow().getDecorView(), R.id.text_space_tip));
        assertFalse(activity.running);

        // Every group unchecked through its box: the nothing-selected toast.
        for (int group = 0; group < activity.listAdapter.getGroupCount(); group++) {
            CheckBox box = (CheckBox) activity.listAdapter.getGroupView(group, true, null, activity.groupList)
                    .findViewById(R.id.backuplist_item_checkbox);
            // Clicking toggles the box, so only checked boxes are clicked; clicking an unchecked
            // one would check it again.
            if (box.isChecked()) {
                box.performClick();
            }
        }
        activity.findViewById(R.id.btn_delete).performClick();
        // With every group unchecked the selected size is 0, so the press shows the toast and
        // starts no run.
        assertEquals(0, activity.selectedSize);
        assertEquals(activity.getString(R.string.private_backup_not_selelcted), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.running);
    }

    @Test
    public void backupWritesCheckedItemsAndShowsTheResult() {
        setUpSms(EngineManagerTest.SmsProvider.class);
        BackupActivity activity = scan(backupIntent());

        Intent result = runToResult(activity);

        assertEquals(View.VISIBLE, activity.findViewById(0x7f060083).getVisibility());
        // The "type" extra is true for a backup result; the restore test expects false.
        assertTrue(result.getBooleanExtra("type", false));
        // Category 0 reports at least the three files checked below as successes, with no
        // failures.
        assertTrue(result.getIntExtra("success0", 0) >= 3);
        assertEquals(0, result.getIntExtra("fail0", -1));
        assertTrue(new File(BackupPaths.smsBackupPath).length() > 0);
        assertTrue(new File(BackupPaths.callLogFile).length() > 0);
        assertTrue(new File(BackupPaths.contactsBackupPath).length() > 0);
        assertTrue(activity.isFinishing());

        // The result screen's failed-items view lists the failed items and nothing else.
        int failed = 0;
        // Sums the "fail" extras for categories 0 to 3. The failed-items view must list exactly
        // that many rows, and every row in it must have state 5.
        for (int category = 0; category < 4; category++) {
            failed += result.getIntExtra("fail" + category, 0);
        }
        // At least one failure is required; otherwise the row count check below would prove
        // nothing.
        assertTrue(failed > 0);
        FinishActivity finish = Robolectric.buildActivity(FinishActivity.class, result).setup().get();
        finish.findViewById(R.id.finish_show_failed).performClick();
        // The failed-items view is a BackupActivity built from the intent that FinishActivity
        // started when its button was clicked.
        BackupActivity failedView = Robolectric.buildActivity(BackupActivity.class,
                shadowOf(finish).getNextStartedActivity()).setup().get();
        int rows = 0;
        for (int group = 0; group < failedView.listAdapter.getGroupCount(); group++) {
            for (int child = 0; child < failedView.listAdapter.getChildrenCount(group); child++) {
                assertEquals(5, ((ChildItem) failedView.listAdapter.getChild(group, child)).state);
                rows++;
            }
        }
        assertEquals(failed, rows);
    }

    @Test
    public void stopDialogDuringRunStopsIt() {
        // The latch is set before SMS is registered, so the backup's ordered SMS query blocks and
        // the run stays in progress.
        HeldSms.release = new CountDownLatch(1);
        setUpSms(HeldSms.class);
        BackupActivity activity = scan(backupIntent());
        activity.findViewById(R.id.btn_delete).performClick();
        runUntil(() -> activity.running);

        // A second press during the run opens the stop dialog instead of starting anything.
        activity.findViewById(R.id.btn_delete).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        // The held query is released only after the stop is confirmed, so the stop happens
        // mid-run.
        HeldSms.release.countDown();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
        // Running queued work for a simulated second shows the stopped run starts no result
        // screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void restoreScreenPutsDeletedRowsBack() throws Exception {
        setUpSms(EngineManagerTest.SmsProvider.class);
        // the phone's ringtone is a file
        File bell = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bell.ogg");
        Files.write(bell.toPath(), "ring".getBytes());
        // The ringtone setting points at a plain file, and the later restore is expected to put it
        // back as a media content URI.
        Settings.System.putString(resolver, Settings.System.RINGTONE, Uri.fromFile(bell).toString());
        runToResult(scan(backupIntent()));
        // All seeded rows are removed, so the counts after the restore come only from restored
        // data.
        resolver.delete(Telephony.Sms.CONTENT_URI, null, null);
        resolver.delete(CallLog.Calls.CONTENT_URI, null, null);
        resolver.delete(ContactsContract.Data.CONTENT_URI, null, null);
        // the phone's media provider, which the ringtone goes back into
        Robolectric.setupContentProvider(TableProvider.class, MediaStore.AUTHORITY);

        // EXTRA_MODE 1 opens the screen in restore mode, which the adapter's mode reflects.
        BackupActivity activity = scan(backupIntent().putExtra(BackupActivity.EXTRA_MODE, 1));
        assertEquals(1, activity.listAdapter.mode);
        assertTrue(row(activity, R.string.backup_item_sms) != null);

        // The SMS hand-off: the dialog, then the switch to this app and back to the other one.
        activity.findViewById(R.id.btn_delete).performClick();
        // The SMS hand-off dialog appears asynchronously after the press, so the test waits for it
        // before confirming.
        runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        // The first request asks for this app as default SMS app. The second asks for the other
        // app back once the SMS rows are written.
        answerSmsSwitch(activity, activity.getPackageName());
        answerSmsSwitch(activity, OTHER_SMS_APP);
        Intent result = awaitResult(activity);
        assertFalse(result.getBooleanExtra("type", true));
        // the ringtone came back and counts as done: "Restore complete", no failed-items view
        assertEquals("content://media/internal/audio/media/1", Settings.System.getString(resolver, Settings.System.RINGTONE));
        // The ringtone counts as one success in category 1, and result 0 is the state that shows
        // no failed-items view.
        assertEquals(1, result.getIntExtra("success1", 0));
        assertEquals(0, result.getIntExtra("result", -1));
        // The counts match the seeded data again: 2 messages, 2 calls, and 4 contact rows.
        assertEquals(2, count(Telephony.Sms.CONTENT_URI));
        assertEquals(2, count(CallLog.Calls.CONTENT_URI));
        assertEquals(4, count(ContactsContract.Data.CONTENT_URI));
    }

    /** Category 2 without root: an empty item leaves no count behind, and a done item leads on to 3. */
    @Test
    public void listCountsFollowCategory2Items() {
        // BackupManager is driven by hand, without a screen. initGroups must run first so the
        // groups and child map exist for the events that follow.
        BackupManager manager = new BackupManager();
        manager.initGroups();
        CategoryStartEvent start = new CategoryStartEvent();
        start.category = 2;
        start.itemCount = 1;
        manager.onCategoryStart(start);
        ItemInfo info = new ItemInfo();
        info.category = 2;
        info.title = "empty";
        // An item whose detail carries nothing must leave group 2 with a child count of 0 after
        // applyCheckedCounts.
        manager.onItemInfo(info);
        ItemDetail detail = new ItemDetail();
        detail.category = 2;
        manager.onItemDetail(detail);
        manager.onCategoryEnd();
        manager.applyCheckedCounts();
        assertEquals(0, manager.groups.get(2).childCount);

        // One child is added by hand to each of groups 2 and 3 (ids 1001 and 1002) before the task
        // starts.
        manager.childMap.get(manager.groups.get(2).name).add(new ChildItem("game", "", null, 1001));
        manager.childMap.get(manager.groups.get(3).name).add(new ChildItem("app", "", null, 1002));
        manager.startTask(EngineManager.getInstance(), 3);
        CategorySwitchEvent run = new CategorySwitchEvent();
        run.category = 2;
        manager.onCategorySwitch(run);
        manager.nextItem();
        BackupItem done = new BackupItem();
        done.category = 2;
        done.itemId = 1001;
        done.success = true;
        // Once item 1001 is reported done, nextItem must move on to category 3's "app" rather than
        // stay in category 2.
        manager.onItemProcessed(done);
        manager.nextItem();
        assertEquals(3, manager.getCurrentCategory());
        assertEquals("app", manager.getCurrentItemName());
    }

    @Test
    public void ringtoneBackupReportsALostSoundAndRestoreKeepsOtherTracks() throws Exception {
        // setUp deleted the backup folder, and this test calls the item directly, so it creates
        // the folder itself.
        new File(PathConfig.backupDir).mkdirs();
        Robolectric.setupContentProvider(EngineManagerTest.MediaProvider.class, MediaStore.AUTHORITY);
        File bell = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bell.ogg");
        Files.write(bell.toPath(), "ring".getBytes());
        Settings.System.putString(resolver, Settings.System.RINGTONE, Uri.fromFile(bell).toString());
        // a song with the ringtone's title, and a notification sound whose file is gone
        ContentValues song = new ContentValues();
        // A song whose title matches the ringtone file. After the restore, exactly one music row
        // with that title must remain.
        song.put("_data", "/sdcard/Music/bell.ogg");
        song.put("title", "bell.ogg");
        song.put("is_music", 1);
        resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
        ContentValues gone = new ContentValues();
        gone.put("_data", "/system/media/audio/notifications/gone.ogg");
        gone.put("title", "gone");
        // The notification sound points at a media row whose file does not exist on disk.
        Uri goneUri = resolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, gone);
        Settings.System.putString(resolver, Settings.System.NOTIFICATION_SOUND, goneUri.toString());
        RingtoneBackup ringtone = new RingtoneBackup(RuntimeEnvironment.getApplication(), null);

        ringtone.scan();
        // Both backup() and restore() must return 1, and the query afterwards must find a single
        // matching song.
        assertEquals(1, ringtone.backup());
        ringtone.scanRestore();
        // the ringtone comes back, the lost notification sound can't
        assertEquals(1, ringtone.restore());
        Cursor songs = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                "title = 'bell.ogg' AND is_music = 1", null, null);
        assertEquals(1, songs.getCount());
        songs.close();
    }

    @Test
    public void wallpaperFailuresAreReported() throws Exception {
        // an earlier backup is there, and the phone's wallpaper is no bitmap
        File backup = new File(BackupPaths.wallpaperBackupPath);
        // An earlier backup file already sits at the wallpaper path, and backup() still returns 1.
        // With that file deleted, restore() returns 1 as well.
        backup.getParentFile().mkdirs();
        Files.write(backup.toPath(), "old".getBytes());
        WallpaperBackupItem wallpaper = new WallpaperBackupItem(RuntimeEnvironment.getApplication(), null);

        assertEquals(1, wallpaper.backup());
        backup.delete();
        assertEquals(1, wallpaper.restore());
    }

    /**
     * Drains the for-result intents until a change-default-SMS request appears and checks the
     * package it names. It then makes that package the default and delivers RESULT_OK back to the
     * screen.
     */
    private static void answerSmsSwitch(BackupActivity activity, String packageName) {
        Intent[] found = new Intent[1];
        runUntil(() -> {
            for (ShadowActivity.IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
                if (Telephony.Sms.Intents.ACTION_CHANGE_DEFAULT.equals(next.intent.getAction())) {
                    found[0] = next.intent;
                }
            }
            return found[0] != null;
        });
        Intent request = found[0];
        assertEquals(packageName, request.getStringExtra(Telephony.Sms.Intents.EXTRA_PACKAGE_NAME));
        // The default is switched before the result is delivered, so it already matches the
        // request when the screen receives RESULT_OK.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(packageName);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null);
    }
}
