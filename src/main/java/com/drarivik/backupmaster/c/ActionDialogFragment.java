/*
 * Builds one of several fixed prompt dialogs, picked by the integer "id" in the fragment's
 * arguments, and reports button presses back to the hosting activity. onCreateDialog reads the id
 * and assembles the matching dialog through CustomDialogBuilder. Each confirm or cancel action
 * calls onDialogConfirm or onDialogCancel on the activity, passing the same id so the activity can
 * tell which prompt answered. The activity must be a GATrackedBaseActivity, because every listener
 * casts it when it fires. Case 1001 also reads "isBackup", and case 1002 reads two file sizes.
 */
package com.drarivik.backupmaster.c;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.drarivik.backupmaster.activity.GATrackedBaseActivity;
import com.drarivik.backupmaster.ui.dialog.CustomDialogBuilder;
import com.drarivik.backupmaster.utils.SizeFormatter;

/**
 * Show this dialog fragment to display the prompt to inform users what will be done next.
 *
 */
public final class ActionDialogFragment extends BaseDialogFragment {

	/**
	 * Nothing is displayed here: this only creates the fragment and hands it the
	 * manager. Callers must attach an arguments bundle holding "id" before the dialog is built,
	 * since onCreateDialog reads it without a null check.
	 */
	public static ActionDialogFragment newInstance(FragmentManager fm) {
		ActionDialogFragment fragment = new ActionDialogFragment();
		fragment.setFragmentManager(fm);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Stays null for any id not handled by the switch, so an unknown id makes this method
		// return null.
		Dialog dialog = null;
		final Bundle args = getArguments();
		// Bundle.getInt returns 0 when "id" is absent, and 0 matches no case.
		final int id = args.getInt("id");
		// Captured as final so that the anonymous listeners can reach it; the cast to
		// GATrackedBaseActivity happens only when a listener runs, and it throws
		// ClassCastException if the host is another activity type.
		final FragmentActivity activity = getActivity();
		switch (id) {
		case 1001: {
			// getBoolean defaults to false when the key is absent, so a missing flag selects the
			// second title and message of each pair.
			final boolean isBackup = args.getBoolean("isBackup");
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(isBackup ? 2131296317
						: 2131296319)
				.setMessage(isBackup ? 2131296318
						: 2131296320)
				.setOnKeyListener(new Dialog.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Consuming the back-key down event keeps it from the dialog's default
						// back handling, so the user has to answer with one of the two buttons.
						if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
							// Do nothing.
							return true;
						}
						return false;
					}
				})
				.setNegativeButton(getString(2131296442),
						new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogCancel(id);
					}
				})
				.setPositiveButton(getString(2131296443),
						new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				});
			dialog = builder.create();
			break;
		}
		case 1002: {
			// getLong defaults to 0 when a size is missing.
			final long selFileSize = args.getLong("selFileSize");
			final long resFileSize = args.getLong("resFileSize");
			LayoutInflater inflater = LayoutInflater.from(activity);
			// Inflated with no parent because the builder, not a container, places the view
			// through setView.
			View contentView = inflater.inflate(2130903055, null);
			TextView tipView = (TextView) contentView.findViewById(2131099763);
			// The format string gets two arguments, in order: the selected size, then the other
			// size, each first turned into text by SizeFormatter.
			tipView.setText(getString(2131296322,
					SizeFormatter.formatSize(selFileSize),
					SizeFormatter.formatSize(resFileSize)));
			// The single button has no listener, so this dialog never calls back into the
			// activity.
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296323)
				.setView(contentView)
				.setPositiveButton(2131296324, null);
			dialog = builder.create();

			break;
		}
		// Cases 1003 and 1004 share a title and button and differ only in the message; both report
		// only confirm, because there is no cancel button.
		case 1003: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296282)
				.setMessage(2131296283)
				.setPositiveButton(getString(2131296440),
						new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				});
			dialog = builder.create();
			break;
		}
		case 1004: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296282)
				.setMessage(2131296284)
				.setPositiveButton(getString(2131296440),
						new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				});
			dialog = builder.create();
			break;
		}
		// No listener is set, so the activity never learns how this prompt was closed.
		case 1005: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296280)
				.setMessage(2131296281)
				.setPositiveButton(getString(2131296440), null);
			dialog = builder.create();
			break;
		}
		case 1006: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296457)
				.setMessage(2131296458)
				.setPositiveButton(getString(2131296459),
						new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				})
				.setOnKeyListener(new Dialog.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Here the back key counts as a confirm: the activity gets onDialogConfirm
						// with this id, and the event is consumed.
						if (keyCode == KeyEvent.KEYCODE_BACK &&
								event.getAction() == KeyEvent.ACTION_DOWN) {
							((GATrackedBaseActivity) activity).onDialogConfirm(id);
							return true;
						}
						return false;
					}
				});
			dialog = builder.create();
			break;
		}
		case 1007: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296460)
				.setMessage(2131296461)
				.setPositiveButton(getString(2131296459),
						new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				})
				.setOnKeyListener(new Dialog.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						// Back again confirms. This time the fragment also dismisses itself,
						// allowing state loss, and the handler returns false, so the key event
						// still reaches the dialog's normal handling.
						if (keyCode == KeyEvent.KEYCODE_BACK &&
								event.getAction() == KeyEvent.ACTION_DOWN) {
							((GATrackedBaseActivity) activity).onDialogConfirm(id);
							// Any exception from the dismiss is swallowed, so the key handler
							// always returns false.
							try {
								dismissAllowingStateLoss();
							} catch(Exception e) {
							}
							return false;
						} else{
							return false;
						}
					}
				});
			dialog = builder.create();
			break;
		}
		// Cases 1011 to 1013 use the same confirm-only shape and the same button label; 1012 and
		// 1013 also share a title. Case order in the switch has no effect on which case matches.
		case 1011: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296425)
				.setMessage(2131296426)
				.setPositiveButton(2131296446, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				});
			dialog = builder.create();
			break;
		}
		case 1012: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296427)
				.setMessage(2131296428)
				.setPositiveButton(2131296446, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				});
			dialog = builder.create();
			break;
		}
		case 1013: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296427)
				.setMessage(2131296429)
				.setPositiveButton(2131296446, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				});
			dialog = builder.create();
			break;
		}
		// Cases 1008 to 1010 share a title and add a negative button with no listener. Pressing it
		// sends no callback, unlike the cancel buttons in 1001 and 1015.
		case 1008: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296420)
				.setMessage(2131296421)
				.setPositiveButton(2131296445, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				})
				.setNegativeButton(getString(2131296441), null);
			dialog = builder.create();
			break;
		}
		case 1009: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296420)
				.setMessage(2131296422)
				.setPositiveButton(2131296445, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				})
				.setNegativeButton(getString(2131296441), null);
			dialog = builder.create();
			break;
		}
		case 1010: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296420)
				.setMessage(2131296423)
				.setPositiveButton(2131296445, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				})
				.setNegativeButton(getString(2131296441), null);
			dialog = builder.create();
			break;
		}
		// Confirm-only prompt with its own title, message and button label.
		case 1014: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296325)
				.setMessage(2131296326)
				.setPositiveButton(2131296447, new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				});
			dialog = builder.create();
			break;
		}
		// Same shape as 1001 but with fixed texts: back is blocked, and the two buttons report
		// cancel or confirm for this id.
		case 1015: {
			CustomDialogBuilder builder = new CustomDialogBuilder(activity)
				.setTitle(2131296327)
				.setMessage(2131296328)
				.setOnKeyListener(new Dialog.OnKeyListener() {
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode,
							KeyEvent event) {
						if (keyCode == KeyEvent.KEYCODE_BACK
								&& event.getAction() == KeyEvent.ACTION_DOWN) {
							// Do nothing.
							return true;
						}
						return false;
					}
				})
				.setNegativeButton(getString(2131296442),
						new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogCancel(id);
					}
				})
				.setPositiveButton(getString(2131296443),
						new Dialog.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						((GATrackedBaseActivity) activity).onDialogConfirm(id);
					}
				});
			dialog = builder.create();
			break;
		}
		}// switch
		// Returns null when no case matched.
		return dialog;
	}
}
