package com.drarivik.backupmaster.c;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;

import com.drarivik.backupmaster.activity.GATrackedBaseActivity;
import com.drarivik.backupmaster.ui.dialog.CustomProgressDialog;

/**
 * Show this dialog fragment to display the progress to users, with which they can get an idea how far this operation is done.
 *
 */
public final class ProgressDialogFragment extends BaseDialogFragment {

	public static ProgressDialogFragment newInstance(FragmentManager fm) {
		ProgressDialogFragment fragment = new ProgressDialogFragment();
		fragment.setFragmentManager(fm);
		return fragment;
	}

	/**
	 * Handler() binds to the Looper of the constructing thread, so this fragment must be created
	 * on a thread with one, normally the main thread. The public methods can then be called from
	 * any thread, because all dialog updates run on that Looper.
	 */
	private Handler handler = new ProgressHandler(this);

	/**
	 * Increment the primary progress by one.
	 */
	public void incrementProgress() {
		// Message.obtain takes a message from the shared pool instead of allocating a new one.
		Message msg = Message.obtain();
		msg.what = 0;
		msg.arg1 = 1;
		handler.sendMessage(msg);
	}

	/**
	 * Set the progress to 100; the argument is not used.
	 */
	public void completeProgress(int max) {
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = 100;
		handler.sendMessage(msg);
	}

	/**
	 * Set the secondary progress to the specified value.
	 * @param secondaryProgress The value to use as the secondary progress.
	 */
	public void setSecondaryProgress(int secondaryProgress) {
		Message msg = Message.obtain();
		msg.what = 2;
		msg.arg1 = secondaryProgress;
		handler.sendMessage(msg);
	}

	/**
	 * Dismiss the dialog.
	 */
	public void dismissProgress() {
		Message msg = Message.obtain();
		// arg1 = 1 makes the handler use dismissAllowingStateLoss, so the dismiss still works
		// after the activity has saved its state.
		msg.what = -1;
		msg.arg1 = 1;
		handler.sendMessage(msg);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = null;
		final Bundle args = getArguments();
		final int id = args.getInt("id");
		final FragmentActivity activity = getActivity();
		// Only 2001 is handled, and any other id returns a null dialog.
		switch (id) {
		case 2001: {
			CustomProgressDialog progressDialog = new CustomProgressDialog(activity);
			progressDialog.setTitle(2131296420);
			progressDialog.setMessage(activity.getString(2131296424));
			progressDialog.initProgress();
			progressDialog.setProgress(0);
			progressDialog.updateProgress();
			// setCancelable(false) together with the key listener means back reports a cancel to
			// the activity instead of closing the dialog.
			progressDialog.setCancelable(false);
			progressDialog.setOnKeyListener(new Dialog.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getAction() == KeyEvent.ACTION_DOWN) {
						((GATrackedBaseActivity) activity).onDialogCancel(id);
						return true;
					}
					return false;
				}
			});
			progressDialog.setButton(activity.getString(2131296441),
					new Dialog.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int which) {
					((GATrackedBaseActivity) activity).onDialogCancel(id);
				}
			});

			dialog = progressDialog;
			break;
		}
		}
		return dialog;
	}
}
