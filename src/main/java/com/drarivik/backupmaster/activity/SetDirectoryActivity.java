/*
 * Sets the path text of activity_set_directory to PathConfig.backupDir once, in onCreate.
 */
package com.drarivik.backupmaster.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.drarivik.backupmaster.R;
import com.drarivik.backupmaster.config.PathConfig;

/**
 * Shows the folder the backups are written to.
 */
public class SetDirectoryActivity extends GATrackedBaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be in place before findViewById can reach the path text.
    setContentView(R.layout.activity_set_directory);
    ((TextView) findViewById(R.id.text_directory_path)).setText(PathConfig.backupDir);
  }
}
