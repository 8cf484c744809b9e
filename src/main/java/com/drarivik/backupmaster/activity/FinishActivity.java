package com.drarivik.backupmaster.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drarivik.backupmaster.R;

/**
 * Result screen of a backup or restore run, from the extras BackupHandler puts: location, type
 * (true for a backup), success0-3 and fail0-3 per category, and result (0 all done, 1 some failed,
 * 2 all failed). When items failed, a button reopens BackupActivity on the failed ones.
 */
public class FinishActivity extends GATrackedBaseActivity implements View.OnClickListener {

    // Group names by category position, as the list model labels them.
    private static final int[] CATEGORY_NAMES = {R.string.backup_category_apps,
            R.string.backup_category_contacts, R.string.backup_category_main_rom,
            R.string.backup_category_common_data};

    boolean backup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish);

        Intent intent = getIntent();
        backup = intent.getBooleanExtra("type", true);
        int result = intent.getIntExtra("result", 0);
        int[] titles = backup
                ? new int[] {R.string.finish_title_backup_success, R.string.finish_title_backup_partial,
                        R.string.finish_title_backup_failed}
                : new int[] {R.string.finish_title_restore_success, R.string.finish_title_restore_partial,
                        R.string.finish_title_restore_failed};
        ((TextView) findViewById(R.id.finish_title)).setText(titles[result]);

        TextView location = (TextView) findViewById(R.id.finish_location);
        String folder = intent.getStringExtra("location");
        if (backup && folder != null) {
            location.setText(getString(R.string.finish_location, folder));
        } else {
            location.setVisibility(View.GONE);
        }

        // One line per category that had items in the run.
        LinearLayout counts = (LinearLayout) findViewById(R.id.finish_counts);
        int failed = 0;
        for (int category = 0; category < CATEGORY_NAMES.length; category++) {
            int success = intent.getIntExtra("success" + category, 0);
            int fail = intent.getIntExtra("fail" + category, 0);
            failed += fail;
            if (success + fail > 0) {
                TextView line = new TextView(this);
                line.setText(getString(R.string.finish_category_counts,
                        getString(CATEGORY_NAMES[category]), success, fail));
                counts.addView(line);
            }
        }

        View showFailed = findViewById(R.id.finish_show_failed);
        showFailed.setVisibility(failed > 0 ? View.VISIBLE : View.GONE);
        showFailed.setOnClickListener(this);
        findViewById(R.id.finish_done).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.finish_show_failed) {
            Intent intent = new Intent(this, BackupActivity.class);
            intent.putExtra("show_fail", true);
            intent.putExtra(BackupActivity.EXTRA_MODE, backup ? 0 : 1);
            startActivity(intent);
        }
        finish();
    }
}
