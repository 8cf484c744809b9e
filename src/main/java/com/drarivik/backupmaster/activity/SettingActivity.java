/*
 * Settings screen with a header, an auto-backup switch, an underlined terms link and rows for the
 * directory, language and restore guide, all routed to one SettingClickListener. setupViews binds
 * every view and must run after each setContentView. onResume compares the stored language with
 * the one shown last time and inflates the layout again when language or country differ, then
 * refreshes the language and app info texts.
 */
package com.drarivik.backupmaster.activity;

import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.language.LanguageItem;
import com.drarivik.backupmaster.preference.BackupManager;
import com.drarivik.backupmaster.utils.AppConfig;

public class SettingActivity extends GATrackedBaseActivity {
  private SettingClickListener clickListener = null;
  BackupManager settings = null;
  /**
   * Language shown at the last onResume; null until the first one, so the first resume never
   * rebuilds the layout.
   */
  private LanguageItem lastLanguage = null;
  private ImageView switchIcon = null;
  private TextView policyLink = null;
  private TextView languageText = null;
  private TextView infoText = null;

  /**
   * Called by SettingClickListener. The icon is set from the flipped value computed here rather
   * than read back from storage.
   */
  void toggleSwitch() {
    boolean current = settings.isSwitchOn();
    BackupManager.getInstance(this).setSwitchOn(!current);
    updateSwitchIcon(!current);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.activity_setting);

    settings = BackupManager.getInstance(this);
    setupViews();
  }

  @Override
  protected void onResume() {
    LanguageItem current = settings.getLanguage(this);
    // Both fields are compared ignoring case, so en/us and EN/US count as the same language and
    // cause no rebuild.
    if (lastLanguage != null
        && (!lastLanguage.getLanguage().equalsIgnoreCase(current.getLanguage()) || !lastLanguage
            .getCountry().equalsIgnoreCase(current.getCountry()))) {
      setContentView(R.layout.activity_setting);
      setupViews();
    }

    // Updated only after the check, so the next resume compares against what is on screen now.
    lastLanguage = current;
    languageText.setText(lastLanguage.getDisplayName());

    // app info
    infoText.setText(AppConfig.getInstance().getSummary());
    super.onResume();
  }

  /**
   * Creates a new listener and looks up every view again, because a new setContentView replaces
   * all the views and the old field references would point at detached ones. onResume relies on
   * languageText and infoText being set here.
   */
  private void setupViews() {
    clickListener = new SettingClickListener(this);

    TextView headerTextView = (TextView) findViewById(R.id.text_include_title_right);
    headerTextView.setText(R.string.text_title_settings);
    headerTextView.setClickable(true);
    headerTextView.setOnClickListener(clickListener);

    ImageButton headerButton = (ImageButton) findViewById(R.id.button_include_back);
    headerButton.setOnClickListener(clickListener);

    switchIcon = (ImageView) findViewById(R.id.icon_setting_autobackup);
    switchIcon.setOnClickListener(clickListener);

    infoText = (TextView) findViewById(R.id.text_setting_info);
    policyLink = (TextView) findViewById(R.id.text_setting_terms);
    policyLink.setOnClickListener(clickListener);

    String policyText = getString(R.string.text_setting_terms);
    SpannableStringBuilder spannable = new SpannableStringBuilder();
    spannable.append(policyText);
    // The underline spans the whole string, from 0 to its length; a 12-character text gets a span
    // over [0, 12).
    spannable.setSpan(new UnderlineSpan(), 0, policyText.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    policyLink.setText(spannable);

    View folderItem = findViewById(R.id.button_setting_directory);
    folderItem.setOnClickListener(clickListener);
    
    View restoreGuideItem = findViewById(R.id.button_setting_restorefirst);
    restoreGuideItem.setOnClickListener(clickListener);
    
    View languageItem = findViewById(R.id.button_setting_language);
    languageItem.setOnClickListener(clickListener);

    languageText = (TextView) findViewById(R.id.text_setting_language);

    // The icon starts from the stored switch state, so a rebuilt layout shows the current value.
    boolean isOn = settings.isSwitchOn();
    updateSwitchIcon(isOn);
  }

  private void updateSwitchIcon(boolean isOn) {
    if (isOn) {
      switchIcon.setImageResource(R.drawable.icon_switch_on);
    } else {
      switchIcon.setImageResource(R.drawable.icon_switch_off);
    }
  }
}
