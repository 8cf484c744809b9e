/*
 * Exercises MainActivity's home screen against faked storage and phone data. PhoneProvider answers
 * queries for both the SMS and contacts authorities, ShadowStatFs fakes the external storage
 * sizes, and setUp writes a marker file holding the current time so the screen behaves as if a
 * backup was already made. The first test waits for the engine's counts to add contact and SMS
 * pages around the memory page. It then drops the contacts, installs an app, lowers free space and
 * restarts the activity to check the refreshed pages. The second test clicks each tab and entry,
 * checking the started screen, the mode extra and the per-key click counters.
 */
package com.drarivik.backupmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.PathConfig;
import com.drarivik.backupmaster.ui.widget.PercentNumberView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** Stand-in for the phone's SMS and contacts providers: three messages, two contacts. */
    public static class PhoneProvider extends ContentProvider {
        /**
         * Number of contact rows each query returns; it is static so a test can change it between
         * queries, and setUp resets it to 2.
         */
        static long contacts;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // This one class serves both authorities: "sms" gets message rows, and every other
            // authority gets contact rows.
            if ("sms".equals(uri.getAuthority())) {
                // Message rows carry only an _id column, three of them, so only the row count
                // matters.
                MatrixCursor sms = new MatrixCursor(new String[] {"_id"});
                for (int i = 0; i < 3; i++) {
                    sms.addRow(new Object[] {i});
                }
                return sms;
            }
            // Contact rows use the caller's projection, and each row supplies three values (id,
            // phone MIME type, number). MatrixCursor rejects a row whose length differs from the
            // column count, so the projection must have exactly three columns in that order.
            MatrixCursor data = new MatrixCursor(projection);
            for (long id = 1; id <= contacts; id++) {
                // With contacts = 2 this yields the numbers 555-0101 and 555-0102.
                data.addRow(new Object[] {id, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "555-010" + id});
            }
            return data;
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() throws Exception {
        PhoneProvider.contacts = 2;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 100 blocks in total with 25 free and 25 available means 75 of 100 blocks are used, which
        // the test later expects as 75 percent.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 25, 25);
        // The same provider class is registered under both authorities, matching the branch on the
        // authority inside query.
        Robolectric.setupContentProvider(PhoneProvider.class, "sms");
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
        // a backup was made before, so the pages show their counts
        File marker = new File(PathConfig.markerFile);
        marker.getParentFile().mkdirs();
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(marker))) {
            // The marker holds the current time as a big-endian long written by DataOutputStream.
            out.writeLong(System.currentTimeMillis());
        }
    }

    @Test
    public void showsStorageAndCountsNotBackedUp() throws Exception {
        // Counted before the activity starts, so the later check is relative to any drawing
        // threads left over from earlier tests.
        int drawThreads = drawThreads();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = home.get();
        // Two seconds of main-looper time let the memory page's delayed posts and animation run to
        // their end values.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // memory page: 75 of 100 blocks used
        assertEquals("300.0KB / 400.0KB ", ((TextView) activity.findViewById(R.id.text_memory_usage)).getText().toString());
        // currentValue is the percent the view shows: 75 used blocks out of 100.
        assertEquals(75, ((PercentNumberView) activity.findViewById(R.id.view_number)).currentValue);
        // The first page button, for the page on show, is drawn with fake bold text.
        assertTrue(((TextView) activity.findViewById(R.id.page_btn0)).getPaint().isFakeBoldText());

        // the engine's statistics come from its worker thread; contacts and SMS pages then show
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        // The counts arrive from a worker thread, so real time has to pass. The loop polls at most
        // 100 times at 50 ms (about five seconds), idling the main looper each time so posted
        // results are applied.
        for (int i = 0; i < 100 && pager.getAdapter().getCount() < 3; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, pager.getAdapter().getCount());
        // the pages added around the memory page leave one thread drawing its ring
        assertEquals(drawThreads + 1, drawThreads());
        // ViewPager keeps one page on each side by default, so at item 1 pages 0 and 2 are also
        // attached and both count pages are pager children.
        pager.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Set<String> texts = new HashSet<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.page0_text) != null) {
                texts.add(((TextView) page.findViewById(R.id.page0_text)).getText().toString());
                // none of them is backed up: full bars
                assertEquals(10000, ((ImageView) page.findViewById(R.id.text_view_percent)).getDrawable().getLevel());
            }
        }
        // The children's order is not fixed, so the texts are compared as a set.
        assertEquals(new HashSet<String>(Arrays.asList("2 contacts not backed up", "3 messages not backed up")), texts);

        // back on the home screen with no contact left and a new app: the pages show the new counts
        PhoneProvider.contacts = 0;
        File apk = new File(activity.getCacheDir(), "notes.apk");
        // An existing empty file gives the installed package a sourceDir that points at a real
        // file.
        apk.createNewFile();
        PackageInfo app = new PackageInfo();
        app.packageName = "com.example.notes";
        app.versionName = "1.0";
        app.applicationInfo = new ApplicationInfo();
        app.applicationInfo.packageName = app.packageName;
        app.applicationInfo.sourceDir = apk.getPath();
        shadowOf(activity.getPackageManager()).installPackage(app);
        // the user leaves from the storage page; the backup leaves less free space
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Now 60 of 100 blocks are free and available, so 40 are used: the 40 percent expected
        // below.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 60, 60);
        // Walking the lifecycle through restart and resume is how the activity sees a return to
        // the home screen and reloads its data.
        home.pause().stop().restart().start().resume();
        // Waits, with the same bound of 100 × 50 ms, until there are three pages and the old
        // contacts text is gone.
        for (int i = 0; i < 100 && (pager.getAdapter().getCount() < 3 || pageTexts(pager).contains("2 contacts not backed up")); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // the storage page shows the new use, as a newly opened home screen does
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // 100 total minus 60 free gives 40 percent.
        assertEquals(40, ((PercentNumberView) activity.findViewById(R.id.view_number)).currentValue);
        // the messages dot shows the messages page, now the second
        activity.findViewById(R.id.dot_tab2).performClick();
        assertEquals(1, pager.getCurrentItem());
        // The remaining pages are memory, messages and the new app's page, which counts the one
        // installed package.
        assertEquals(new HashSet<String>(Arrays.asList("3 messages not backed up", "1 apps not backed up")),
                pageTexts(pager));
    }

    /** The live threads of the memory page's ring. */
    private static int drawThreads() {
        // Threads are matched by name only, so any live thread named PercentSurfaceView counts,
        // whichever activity started it.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.isAlive() && "PercentSurfaceView".equals(thread.getName())) {
                count++;
            }
        }
        return count;
    }

    /** The texts of the count pages the pager holds. */
    private static Set<String> pageTexts(ViewPager pager) {
        Set<String> texts = new HashSet<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Only count pages contain page0_text; the memory page gives null here and is skipped.
            TextView text = (TextView) pager.getChildAt(i).findViewById(R.id.page0_text);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    @Test
    public void tabsAndEntriesOpenScreensAndCountClicks() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // ids and screens are parallel arrays: the i-th click must start the i-th screen.
        int[] ids = {R.id.tab_backup, R.id.tab_restore, R.id.entry_manage, R.id.entry_settings, R.id.entry_feedback};
        Class<?>[] screens = {BackupActivity.class, BackupActivity.class, ManageActivity.class, SettingActivity.class,
                FeedBackActivity.class};
        for (int i = 0; i < ids.length; i++) {
            activity.findViewById(ids[i]).performClick();
            // Idling runs anything the click posted, so a start that is posted rather than direct
            // is still seen.
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // the restore tab opens the backup screen in restore mode
            assertEquals(ids[i] == R.id.tab_restore ? 1 : 0, started.getIntExtra(BackupActivity.EXTRA_MODE, 0));
        }
        // Clicks are counted per key: backup and restore once each, while the manage, settings and
        // feedback entries share "more", giving 3.
        SharedPreferences clicks = activity.getSharedPreferences("kinfoc_homepage_click", 0);
        assertEquals(1, clicks.getInt("backup", 0));
        assertEquals(1, clicks.getInt("restore", 0));
        assertEquals(3, clicks.getInt("more", 0));
    }
}
