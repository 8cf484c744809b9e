package com.drarivik.backupmaster.activity;

import android.os.Bundle;

import com.drarivik.backupmaster.R;

/**
 * Shows the steps for restoring a backup on a phone.
 */
public class RestoreGuideActivity extends GATrackedBaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_restore_guide);
  }
}
