package com.drarivik.backupmaster.activity;

import android.view.View;

/**
 * Handles the header of SetLanguageActivity: the back button and the title both close the screen.
 */
final class SetLanguageClickListener implements View.OnClickListener {
  final SetLanguageActivity activity;

  SetLanguageClickListener(SetLanguageActivity activity) {
    this.activity = activity;
  }

  @Override
  public final void onClick(View target) {
    activity.finish();
  }
}
