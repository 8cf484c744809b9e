/*
 * Applies progress changes and dismissal for a ProgressDialogFragment on the handler's thread.
 * Each message's what field selects the action, and arg1 carries the value.
 */
package com.drarivik.backupmaster.c;

import android.os.Handler;
import android.os.Message;

import com.drarivik.backupmaster.ui.dialog.CustomProgressDialog;

final class ProgressHandler extends Handler {
	final ProgressDialogFragment owner;

	ProgressHandler(ProgressDialogFragment owner) {
		this.owner = owner;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0: { // increment progress by arg1
			// getDialog is null before the dialog exists or after it is gone, so updates sent in
			// that window are dropped. Case 0 adds arg1; for example, progress 5 plus arg1 1
			// becomes 6.
			CustomProgressDialog dialog = (CustomProgressDialog) owner.getDialog();
			if (dialog != null) {
				dialog.setProgress(dialog.getProgress() + msg.arg1);
			}
			break;
		}
		case 1: { // set progress to arg1
			CustomProgressDialog dialog = (CustomProgressDialog) owner.getDialog();
			if (dialog != null) {
				dialog.setProgress(msg.arg1);
			}
			break;
		}
		case 2: { // set secondary progress to arg1
			CustomProgressDialog dialog = (CustomProgressDialog) owner.getDialog();
			if (dialog != null) {
				dialog.setSecondaryProgress(msg.arg1);
			}
			break;
		}
		// When arg1 is 0 dismiss is used; any other value uses dismissAllowingStateLoss, and
		// dismissProgress sends 1. Exceptions from either call are swallowed.
		case -1: { // dismiss; arg1 == 0 means a state-checked dismiss
			try {
				if (msg.arg1 == 0) {
					owner.dismiss();
				} else {
					owner.dismissAllowingStateLoss();
				}
			} catch (Exception e) {
			}
			break;
		}
		} // switch
	}
}
