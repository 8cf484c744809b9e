/*
 * Tests ManageActivity, which scans the engine's backups into a grouped, checkable list and
 * deletes the ticked ones after a confirmation dialog. setUp releases the EngineManager singleton
 * and deletes the backup folder so each test starts with no backups; tearDown releases the engine
 * again. backUpSmsAndCallLog fills fake SMS and call-log providers and runs a real backup through
 * the engine. waitUntil polls a condition while advancing the main looper, and scanned builds the
 * activity and waits for its scan to end. The tests cover deleting only the checked item, pressing
 * back during the scan, and the empty-list text.
 */
package com.drarivik.backupmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.CallLog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.BackupPaths;
import com.drarivik.backupmaster.config.PathConfig;
import com.drarivik.backupmaster.engine.EngineManager;
import com.drarivik.backupmaster.engine.EngineManagerTest;
import com.drarivik.backupmaster.utils.SizeFormatter;
import com.drarivik.common.kinfoc.DirUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** J7: the delete-backups screen lists the engine's backups and deletes the checked ones. */
@RunWith(RobolectricTestRunner.class)
public class ManageActivityTest {
    /**
     * The current test's Robolectric application, fetched again in each setUp.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Releasing the engine first keeps state from an earlier test out of this one.
        EngineManager.getInstance().release();
        // The backup folder's path is fixed once per class loader, so it outlives each test.
        DirUtils.deleteDir(PathConfig.backupDir);
    }

    @After
    public void tearDown() {
        EngineManager.getInstance().release();
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 30-second real-time bound: once it passes, the next check fails with "timed out".
        long end = System.currentTimeMillis() + 30000L;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Advancing the looper clock by 100 ms runs posted and delayed messages, and the short
            // sleep gives worker threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** Backs up one SMS (1) and one call (3) through the engine. */
    private void backUpSmsAndCallLog() throws Exception {
        // Provider classes from EngineManagerTest back the sms and call-log authorities, so the
        // engine reads the rows inserted below.
        Robolectric.setupContentProvider(EngineManagerTest.SmsProvider.class, "sms");
        Robolectric.setupContentProvider(EngineManagerTest.CallLogProvider.class, CallLog.AUTHORITY);
        ContentValues values = new ContentValues();
        values.put("address", "5550001");
        values.put("date", 1000);
        values.put("type", 1);
        values.put("body", "hello");
        app.getContentResolver().insert(Uri.parse("content://sms/"), values);
        values = new ContentValues();
        values.put("number", "5550001");
        values.put("type", 1);
        values.put("date", 1000);
        values.put("duration", 60);
        app.getContentResolver().insert(CallLog.Calls.CONTENT_URI, values);
        // A one-element array lets the anonymous handler set the flag, because captured locals
        // must be effectively final.
        final boolean[] done = {false};
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message message) {
                // Only message 2002 ends the wait; any other message from the engine is ignored.
                if (message.what == 2002) {
                    done[0] = true;
                }
            }
        };
        EngineManager engine = EngineManager.getInstance();
        // Resetting before adding types means only types 1 and 3 are selected for this run.
        engine.reset();
        engine.addBackupType(1);
        engine.addBackupType(3);
        // Results arrive through the handler on the main looper, which waitUntil keeps idling.
        engine.runSelected(handler);
        waitUntil(() -> done[0]);
    }

    private ManageActivity scanned() throws Exception {
        final ManageActivity activity = Robolectric.buildActivity(ManageActivity.class).setup().get();
        // Waits until scanning and editable are both false, the state every test starts from.
        waitUntil(() -> !activity.scanning && !activity.editable);
        return activity;
    }

    @Test
    public void deletesTheCheckedBackupOnly() throws Exception {
        backUpSmsAndCallLog();
        File sms = new File(BackupPaths.smsBackupPath);
        File callLog = new File(BackupPaths.callLogFile);
        // Both backup files must exist before the screen scans them.
        assertTrue(sms.isFile() && callLog.isFile());

        ManageActivity activity = scanned();
        // Child rows are looked up by the first group's name; this backup produces two of them.
        List<ChildItem> items = activity.groupManager.childMap.get(activity.groupManager.groups.get(0).name);
        assertEquals(2, items.size());
        assertEquals(View.GONE, activity.emptyText.getVisibility());
        // Both rows come ticked: the group's box is ticked and "Selected" counts both.
        assertTrue(groupBox(activity).isChecked());
        // The status text is the selected-status string with the summed size formatted by
        // SizeFormatter.
        assertEquals(selected(items.get(0).sizeBytes + items.get(1).sizeBytes), activity.statusText.getText().toString());

        // Leave only the SMS backup checked: untick the call-log row in the list.
        String callLogTitle = app.getString(R.string.backup_item_call_log);
        // List rows only appear after layout, which may need looper runs, so the test waits for
        // the row to exist.
        waitUntil(() -> findRow(activity, callLogTitle) != null);
        // Clicking the call-log row's checkbox unticks that item only.
        findRow(activity, callLogTitle).findViewById(R.id.backuplist_item_checkbox).performClick();
        // The item still checked after the click is the SMS one, so no order of the two items is
        // assumed.
        ChildItem smsItem = items.get(0).checked ? items.get(0) : items.get(1);
        // With one child unticked, the group box is no longer ticked.
        assertFalse(groupBox(activity).isChecked());
        assertEquals(selected(smsItem.sizeBytes), activity.statusText.getText().toString());

        activity.clearButton.performClick();
        // Idling lets the confirmation dialog be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_positive).performClick();
        // The delete finishes asynchronously, and the activity finishes once it is done.
        waitUntil(() -> activity.isFinishing());

        assertFalse(sms.exists());
        // The unchecked call-log file must survive the delete.
        assertTrue(callLog.isFile());
        assertEquals(app.getString(R.string.bk_done_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    private static CheckBox groupBox(ManageActivity activity) {
        // getGroupView builds a fresh view for group 0 from the adapter's current state, so the
        // box reflects the latest check state without depending on the list's own layout.
        return (CheckBox) activity.adapter.getGroupView(0, true, null, activity.listView)
                .findViewById(R.id.backuplist_item_checkbox);
    }

    private String selected(long size) {
        return app.getString(R.string.bk_scan_selected_status_info, SizeFormatter.format(size));
    }

    private static View findRow(ManageActivity activity, String title) {
        for (int i = 0; i < activity.listView.getChildCount(); i++) {
            View row = activity.listView.getChildAt(i);
            TextView text = (TextView) row.findViewById(R.id.backuplist_item_title);
            // contentEquals compares against the CharSequence directly. Requiring a status view
            // matches only rows that have one, so a row with the same title but no status view is
            // not returned.
            if (text != null && title.contentEquals(text.getText())
                    && row.findViewById(R.id.backuplist_item_status) != null) {
                return row;
            }
        }
        // Returns null when the row is not laid out yet; the caller's waitUntil retries.
        return null;
    }

    @Test
    public void backDuringTheScanCancels() throws Exception {
        // Only created, so nothing runs the engine's messages but the loop below: one at a time,
        // so back comes right after the scan's start message.
        ManageActivity activity = Robolectric.buildActivity(ManageActivity.class).create().get();
        long end = System.currentTimeMillis() + 30000L;
        while (!activity.scanning) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When the looper is idle, the loop sleeps so the worker can post. Otherwise it runs
            // exactly one task, which stops the loop on the very message that sets scanning.
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(10);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // Back during a scan finishes the screen with RESULT_FIRST_USER rather than RESULT_OK.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(activity).getResultCode());
    }

    @Test
    public void showsTheEmptyTextWithoutBackups() throws Exception {
        // setUp deleted the backup folder, so the scan finds nothing and the empty text shows.
        ManageActivity activity = scanned();
        assertEquals(View.VISIBLE, activity.emptyText.getVisibility());
    }
}
