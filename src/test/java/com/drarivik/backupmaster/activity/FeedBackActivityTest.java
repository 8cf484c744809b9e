/*
 * Drives FeedBackActivity through its send button, then reads what it queued for reporting.
 * feedbackRecords reads the KInfocClient queue file line by line, parses each line as JSON and
 * keeps only the bm_feedback records, so every assertion sees only what sends produced. The tests
 * cover three cases: a filled form becomes one record and closes the screen; a phone with only
 * Wi-Fi reports the matching net value; an empty form shows a toast and writes nothing.
 */
package com.drarivik.backupmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.ui.widget.PagerSlidingTabStrip;
import com.drarivik.common.kinfoc.KInfocClient;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FeedBackActivityTest {

  @Test
  public void sentFeedbackBecomesOneRecord() throws Exception {
    FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    PagerSlidingTabStrip tabs = (PagerSlidingTabStrip) activity.findViewById(R.id.feed_back_tabs);
    // The tab strip's first child is a container, and that container's first child is the first
    // tab's title TextView.
    TextView tab = (TextView) ((ViewGroup) tabs.getChildAt(0)).getChildAt(0);
    assertEquals(activity.getString(R.string.feedback_tab_title), tab.getText().toString());

    ((EditText) activity.findViewById(R.id.edit_feedback_content)).setText("Restore stops at SMS");
    ((EditText) activity.findViewById(R.id.edit_feedback_contact)).setText("me@example.com");
    // The click's effect is checked straight away with no looper idling, so the record must
    // already be in the queue file when the click returns.
    activity.findViewById(R.id.button_feedback_send).performClick();

    List<JSONObject> records = feedbackRecords(activity);
    assertEquals(1, records.size());
    JSONObject record = records.get(0);
    assertEquals("Restore stops at SMS", record.getJSONObject("data").getString("content"));
    // The contact text is stored under the data key "qq", separately from the content.
    assertEquals("me@example.com", record.getJSONObject("data").getString("qq"));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void phoneWithoutMobileRadioReportsWifi() throws Exception {
    FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
    // Removing the mobile entry and making a connected Wi-Fi network the active one models a phone
    // without a mobile radio.
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
    shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
    shadowOf(cm).setActiveNetworkInfo(wifi);

    ((EditText) activity.findViewById(R.id.edit_feedback_content)).setText("Backup is slow");
    activity.findViewById(R.id.button_feedback_send).performClick();

    // For this connection state the activity writes the string "1" into the record's net field.
    assertEquals("1", feedbackRecords(activity).get(0).getJSONObject("data").getString("net"));
  }

  @Test
  public void emptyFeedbackIsNotSent() throws Exception {
    FeedBackActivity activity = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
    // Nothing was typed, so the content field is still empty when send is clicked.
    activity.findViewById(R.id.button_feedback_send).performClick();

    assertTrue(feedbackRecords(activity).isEmpty());
    assertEquals(activity.getString(R.string.feedback_empty), ShadowToast.getTextOfLatestToast());
    // The screen stays open after the toast, so the user can still type feedback.
    assertFalse(activity.isFinishing());
  }

  private static List<JSONObject> feedbackRecords(FeedBackActivity activity) throws Exception {
    List<JSONObject> records = new ArrayList<JSONObject>();
    // If nothing has ever been queued, the file does not exist and the method returns an empty
    // list.
    File queue = KInfocClient.getQueueFile(activity);
    if (queue.exists()) {
      // Each line must be one JSON object with a "table" key; a line that is not JSON, or lacks
      // the key, makes the test throw.
      for (String line : Files.readAllLines(queue.toPath(), StandardCharsets.UTF_8)) {
        JSONObject record = new JSONObject(line);
        // Records for other tables in the same queue are skipped, so other reporting never changes
        // the counts.
        if ("bm_feedback".equals(record.getString("table"))) {
          records.add(record);
        }
      }
    }
    return records;
  }
}
