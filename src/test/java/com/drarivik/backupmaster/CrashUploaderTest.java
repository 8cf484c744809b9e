/*
 * Drives CrashUploader against a local CrashServerStub to check that pending crash files are
 * uploaded only on Wi-Fi and never within the run limit. setUp points ReportUploader's preferences
 * at the stub's URL, zeroes the report count and writes two crash files with keys 11 and 22 into
 * the dump directory. sendAndWait starts an upload, polls the uploader's reporting flag and
 * returns what the server stored. tearDown stops the server and empties the dump directory; that
 * directory is not a temporary folder, so leftover files would show up in later tests.
 */
package com.drarivik.backupmaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.drarivik.backupmaster.preference.BackupManager;
import com.drarivik.backupmaster.utils.ReportUploader;
import com.drarivik.stubs.CrashServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class CrashUploaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private CrashServerStub server;
    private File dumpDir;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The stub writes each upload it receives into the "server" subfolder of the temporary
        // folder, and sendAndWait lists that folder.
        server = new CrashServerStub(0, tmp.newFolder("server"));
        // commit() writes synchronously, so the server URL is already stored when the uploader
        // reads it.
        app.getSharedPreferences(ReportUploader.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(ReportUploader.KEY_SERVER_URL, server.getUrl()).commit();
        // Resetting the report count stops a count left by an earlier test from changing what this
        // test sees.
        BackupManager.getInstance(app).setReportCount(0);
        dumpDir = new File(CrashHandler.getDumpDir());
        dumpDir.mkdirs();
        for (String key : new String[] { "11", "22" }) {
            // Names follow crash_<version>_<key>__<timestamp>.txt, giving keys 11 and 22. The
            // upload test expects one upload per key, named dump_11__… and dump_22__….
            FileOutputStream out = new FileOutputStream(new File(dumpDir, "crash_1.0(1)_" + key + "__20260101_000000.txt"));
            out.write(("trace " + key).getBytes("UTF-8"));
            out.close();
        }
    }

    @After
    public void tearDown() {
        server.stop();
        for (File f : dumpDir.listFiles()) {
            f.delete();
        }
    }

    /**
     * Makes ConnectivityManager report a connected active network of the given type; this is the
     * network state the uploader's Wi-Fi check reads.
     */
    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private File[] sendAndWait() throws InterruptedException {
        CrashUploader uploader = CrashUploader.getInstance();
        uploader.sendPendingReports();
        // Polls up to 200 times at 50 ms, about 10 s, while the reporting flag is set. The
        // assertFalse below fails the test if the upload never ends, rather than reading a
        // half-filled server folder.
        for (int i = 0; i < 200 && uploader.reporting; i++) {
            Thread.sleep(50);
        }
        assertFalse(uploader.reporting);
        File[] received = new File(tmp.getRoot(), "server").listFiles();
        // listFiles() returns files in no fixed order. Sorting puts dump_11… before dump_22…,
        // which the index checks rely on.
        Arrays.sort(received);
        return received;
    }

    /** J13: nothing goes out off Wi-Fi; on Wi-Fi each key's zip reaches the server and the files go. */
    @Test
    public void pendingCrashesAreUploadedOnWifiOnly() throws Exception {
        // A last report time of 0 puts the previous run far in the past, so the 30-minute limit
        // does not apply and only the network type decides.
        BackupManager.getInstance(app).setLastReportTime(0);
        network(ConnectivityManager.TYPE_MOBILE);
        // On mobile data nothing reaches the server, and both crash files stay for a later run.
        assertEquals(0, sendAndWait().length);
        assertEquals(2, dumpDir.list().length);

        network(ConnectivityManager.TYPE_WIFI);
        File[] received = sendAndWait();
        assertEquals(2, received.length);
        assertTrue(received[0].getName().startsWith("dump_11__"));
        assertTrue(received[1].getName().startsWith("dump_22__"));
        ZipFile zip = new ZipFile(received[0]);
        // Each zip holds its original crash file under the same name; after both uploads the dump
        // directory is empty.
        assertEquals("crash_1.0(1)_11__20260101_000000.txt", zip.entries().nextElement().getName());
        zip.close();
        assertEquals(0, dumpDir.list().length);
    }

    /** A run within 30 minutes of the last one sends nothing. */
    @Test
    public void runLimitHoldsBackUploads() throws Exception {
        // A last report time of now puts this run inside the 30-minute window, so nothing is sent
        // even on Wi-Fi and both files stay.
        BackupManager.getInstance(app).setLastReportTime(System.currentTimeMillis());
        network(ConnectivityManager.TYPE_WIFI);
        assertEquals(0, sendAndWait().length);
        assertEquals(2, dumpDir.list().length);
    }
}
