package com.drarivik.backupmaster.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.drarivik.backupmaster.R;

/**
 * A CustomDialog with a horizontal bar from 0 to 100 and its percent text, and one cancel button.
 */
public class CustomProgressDialog extends CustomDialog {

	private final ProgressBar progressBar;
	private final TextView percentText;

	public CustomProgressDialog(Context context) {
		super(context, R.layout.dialog_custom_progress);
		progressBar = (ProgressBar) findViewById(R.id.dialog_progress);
		percentText = (TextView) findViewById(R.id.dialog_progress_percent);
	}

	/**
	 * Starts the bar over: both progress values 0 of 100.
	 */
	public void initProgress() {
		progressBar.setMax(100);
		progressBar.setProgress(0);
		progressBar.setSecondaryProgress(0);
	}

	public void setProgress(int progress) {
		progressBar.setProgress(progress);
		updateProgress();
	}

	public int getProgress() {
		return progressBar.getProgress();
	}

	public void setSecondaryProgress(int secondaryProgress) {
		progressBar.setSecondaryProgress(secondaryProgress);
	}

	/**
	 * Shows the bar's progress as a percent of its max.
	 */
	public void updateProgress() {
		percentText.setText(progressBar.getProgress() * 100 / progressBar.getMax() + "%");
	}

	public void setButton(CharSequence text, DialogInterface.OnClickListener listener) {
		setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
	}
}
