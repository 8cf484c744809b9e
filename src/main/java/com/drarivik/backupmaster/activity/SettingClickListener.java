/*
 * Routes clicks from the settings screen by view id: the back button and title close it, the
 * switch icon toggles auto-backup, the terms text opens the local web page, and the three rows
 * start their own screens.
 */
package com.drarivik.backupmaster.activity;

import android.content.Intent;
import android.view.View;

import com.drarivik.backupmaster.R;

final class SettingClickListener implements View.OnClickListener {
  final SettingActivity activity;

  SettingClickListener(SettingActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View target) {
    Intent intent;
    // Ids not listed fall to default and do nothing.
    switch (target.getId()) {
      case R.id.button_include_back:
      case R.id.text_include_title_right:
        activity.finish();
        break;
      case R.id.icon_setting_autobackup:
        activity.toggleSwitch();
        break;
      case R.id.text_setting_terms:
        LocalWebActivity.open(activity);
        break;
      case R.id.button_setting_directory:
        intent = new Intent(activity, SetDirectoryActivity.class);
        activity.startActivity(intent);
        break;
      case R.id.button_setting_language:
        intent = new Intent(activity, SetLanguageActivity.class);
        activity.startActivity(intent);
        break;
      case R.id.button_setting_restorefirst:
        intent = new Intent(activity, RestoreGuideActivity.class);
        activity.startActivity(intent);
      // The restore-guide case reaches this label without a break, and default only breaks.
      default:
        break;
    }
  }
}
