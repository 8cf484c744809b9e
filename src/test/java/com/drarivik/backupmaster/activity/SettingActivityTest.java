/*
 * Checks SettingActivity's rows against the values they come from and the pages they open. The
 * info and language texts are compared with AppConfig and BackupManager. The auto-backup switch is
 * toggled and both the stored flag and the icon are checked, including in a freshly built
 * activity. Then the terms, directory and restore-guide pages are opened. open clicks a row,
 * asserts which class was started and builds that page from the intent; text and switchIcon read a
 * TextView's text and the resource an ImageView's drawable came from. text is package-visible so
 * SetLanguageActivityTest can reuse it.
 */
package com.drarivik.backupmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.PathConfig;
import com.drarivik.backupmaster.preference.BackupManager;
import com.drarivik.backupmaster.utils.AppConfig;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingActivityTest {

  @Test
  public void settingsShowInfoKeepTheSwitchAndOpenTheirPages() throws Exception {
    SettingActivity activity = Robolectric.buildActivity(SettingActivity.class).setup().get();
    assertEquals(AppConfig.getInstance().getSummary(), text(activity, R.id.text_setting_info));
    assertEquals(BackupManager.getInstance(activity).getLanguage(activity).getDisplayName(),
        text(activity, R.id.text_setting_language));

    // The expected state is derived from the stored value, so the test holds whichever way the
    // switch starts.
    boolean before = BackupManager.getInstance(activity).isSwitchOn();
    activity.findViewById(R.id.icon_setting_autobackup).performClick();
    assertEquals(!before, BackupManager.getInstance(activity).isSwitchOn());
    int flipped = before ? R.drawable.icon_switch_off : R.drawable.icon_switch_on;
    assertEquals(flipped, switchIcon(activity));
    // A newly built activity also shows the flipped icon, so the new state was stored rather than
    // only drawn.
    assertEquals(flipped, switchIcon(Robolectric.buildActivity(SettingActivity.class).setup().get()));

    // The WebView is the first child of the opened page's content frame.
    WebView web = (WebView) ((ViewGroup) open(activity, R.id.text_setting_terms, LocalWebActivity.class)
        .findViewById(android.R.id.content)).getChildAt(0);
    // The terms page loads terms.html from the app's assets.
    assertEquals("file:///android_asset/terms.html", shadowOf(web).getLastLoadedUrl());
    InputStream terms = activity.getAssets().open("terms.html");
    // The "\\A" delimiter makes Scanner return the whole stream as one token.
    assertTrue(new Scanner(terms, "UTF-8").useDelimiter("\\A").next().contains("Terms of use"));
    terms.close();

    // The directory page shows the configured backup folder path.
    assertEquals(PathConfig.backupDir,
        text(open(activity, R.id.button_setting_directory, SetDirectoryActivity.class), R.id.text_directory_path));
    assertEquals(activity.getString(R.string.text_restore_guide),
        text(open(activity, R.id.button_setting_restorefirst, RestoreGuideActivity.class), R.id.text_restore_guide));
  }

  private static Activity open(Activity from, int rowId, Class<? extends Activity> page) {
    from.findViewById(rowId).performClick();
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertEquals(page.getName(), intent.getComponent().getClassName());
    // The page is built with the started intent, so its extras reach the page.
    return Robolectric.buildActivity(page, intent).setup().get();
  }

  private static int switchIcon(Activity activity) {
    // getCreatedFromResId gives the drawable's source resource id, which is compared with the two
    // switch icon ids.
    return shadowOf(((ImageView) activity.findViewById(R.id.icon_setting_autobackup)).getDrawable())
        .getCreatedFromResId();
  }

  static String text(Activity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }
}
