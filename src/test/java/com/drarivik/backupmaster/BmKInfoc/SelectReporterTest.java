/*
 * Checks that one SelectReporter.report() call, after a button, two boxes and select-all have been
 * set, adds exactly one JSON line to the KInfocClient queue file. That line holds the table name,
 * a header with a channel, and the data fields as strings.
 */
package com.drarivik.backupmaster.BmKInfoc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.drarivik.common.kinfoc.KInfocClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectReporterTest {

    @Test
    public void reportQueuesOneRecordWithTableHeaderAndFields() throws Exception {
        // The application's start has set up reporting.
        Application app = RuntimeEnvironment.getApplication();
        File queue = KInfocClient.getQueueFile(app);
        // Deleting the queue first makes the one-line check exact; a record left by app start or
        // an earlier test would otherwise be counted too.
        queue.delete();

        SelectReporter reporter = SelectReporter.getInstance();
        reporter.setClickButton(2);
        reporter.onClickBox(3);
        reporter.onClickBox(7);
        reporter.setSelectAll(false);
        reporter.report();

        List<String> lines = Files.readAllLines(queue.toPath(), StandardCharsets.UTF_8);
        assertEquals(1, lines.size());
        JSONObject record = new JSONObject(lines.get(0));
        assertEquals("bm_backup_select", record.getString("table"));
        assertTrue(record.getJSONObject("header").has("channel"));
        JSONObject data = record.getJSONObject("data");
        assertEquals("2", data.getString("click_button"));
        // Only box 3 is checked here, but box 7 was also clicked, so that call must not have
        // overwritten box 3's "1".
        assertEquals("1", data.getString("click_box3"));
        assertEquals("0", data.getString("select_all"));
        // Pinning the field count at 9 means a field added to or dropped from the record fails
        // this test.
        assertEquals(9, data.length());
    }
}
