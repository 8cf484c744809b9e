package com.drarivik.backupmaster.c;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

/**
 * A dialog fragment that shows the dialog of a numbered id through the fragment manager it was
 * handed. The subclass builds the dialog from the "id" argument in onCreateDialog. While this
 * fragment is in use, another id is shown in a fresh fragment of the same class.
 */
public class BaseDialogFragment extends DialogFragment {

	private FragmentManager fragmentManager;

	public void setFragmentManager(FragmentManager fm) {
		this.fragmentManager = fm;
	}

	public void show(int id) {
		showAction(id, new Bundle());
	}

	/**
	 * Shows dialog id with the given arguments; the id is added to them under "id".
	 */
	public void showAction(int id, Bundle args) {
		args.putInt("id", id);
		BaseDialogFragment fragment = this;
		try {
			fragment.setArguments(args);
		} catch (IllegalStateException inUse) {
			try {
				fragment = getClass().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			fragment.setFragmentManager(fragmentManager);
			fragment.setArguments(args);
		}
		FragmentTransaction ft = fragmentManager.beginTransaction();
		ft.add(fragment, "dialog" + id);
		// Engine messages can ask for a dialog after the activity saved its state.
		ft.commitAllowingStateLoss();
	}

	/**
	 * Closes the dialog and removes this fragment even after the activity saved its state.
	 */
	public void dismissAllowingStateLoss() {
		onDismiss(getDialog());
	}
}
