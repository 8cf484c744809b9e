/*
 * Follows a language choice from the settings screen through SetLanguageActivity and back. The
 * test resets ItemRegistry, stores its first item as the language, and opens the picker from
 * settings using the intent settings started. After a click on the second row, it checks that
 * BackupManager stored zh_CN, the default locale changed, and settings shows Chinese text on
 * resume. It then reruns the application's onCreate under English qualifiers and applies a
 * landscape configuration change, checking that the stored choice still wins each time.
 */
package com.drarivik.backupmaster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.CheckedTextView;
import android.widget.ListView;

import com.drarivik.backupmaster.BackupMasterApplication;
import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.language.ItemRegistry;
import com.drarivik.backupmaster.language.LanguageItem;
import com.drarivik.backupmaster.preference.BackupManager;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SetLanguageActivityTest {

  @Test
  public void pickedLanguageIsStoredAppliedAndShownBackOnSettings() {
    ItemRegistry.getInstance().reset();
    // Storing item 0 first makes the list open with its first row checked.
    BackupManager.getInstance(RuntimeEnvironment.getApplication()).setLanguage(ItemRegistry.getInstance().get(0));
    ActivityController<SettingActivity> settings = Robolectric.buildActivity(SettingActivity.class).setup();
    settings.get().findViewById(R.id.button_setting_language).performClick();
    Intent intent = shadowOf(settings.get()).getNextStartedActivity();
    // Settings is paused while the picker is in front; resuming it later makes it refresh its
    // texts.
    settings.pause();

    // The picker is built with the intent settings started, so it receives the same extras.
    SetLanguageActivity language = Robolectric.buildActivity(SetLanguageActivity.class, intent).setup().get();
    ListView list = (ListView) language.findViewById(R.id.list_language);
    // populateItems creates the rows, so getChildAt works without a real layout pass.
    shadowOf(list).populateItems();
    // The reset registry offers three languages.
    assertEquals(3, list.getChildCount());
    assertTrue(((CheckedTextView) list.getChildAt(0)).isChecked());
    assertFalse(((CheckedTextView) list.getChildAt(1)).isChecked());

    // Clicking position 1 (id 1) picks the second item, which stores it and finishes the picker.
    list.performItemClick(list.getChildAt(1), 1, 1);
    assertTrue(language.isFinishing());
    LanguageItem stored = BackupManager.getInstance(language).getLanguage(language);
    // Language and country are joined with an underscore for the comparison.
    assertEquals("zh_CN", stored.getLanguage() + "_" + stored.getCountry());
    assertEquals(Locale.SIMPLIFIED_CHINESE, Locale.getDefault());

    settings.resume();
    // Both the language name and the title read in Chinese, which shows the resources were
    // reloaded for the new locale.
    assertEquals("中文 (中国)", SettingActivityTest.text(settings.get(), R.id.text_setting_language));
    assertEquals("设置", SettingActivityTest.text(settings.get(), R.id.text_include_title_right));

    // the app starts again on a phone in English, then the phone is turned: the choice stays
    BackupMasterApplication app = (BackupMasterApplication) RuntimeEnvironment.getApplication();
    // The "en" qualifier puts the device in English before the application's onCreate runs again,
    // as on a fresh start.
    RuntimeEnvironment.setQualifiers("en");
    app.onCreate();
    SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
    assertEquals("设置", SettingActivityTest.text(again, R.id.text_include_title_right));
    RuntimeEnvironment.setQualifiers("en-land");
    // Turning to landscape and passing the new configuration to the application must not bring
    // English back.
    app.onConfigurationChanged(app.getResources().getConfiguration());
    again = Robolectric.buildActivity(SettingActivity.class).setup().get();
    assertEquals("设置", SettingActivityTest.text(again, R.id.text_include_title_right));
  }
}
