/*
 * Holds each dialog part in a field until create, which builds a new CustomDialog and applies only
 * the parts that are not null. One builder can therefore produce several separate dialogs with the
 * same settings. The resource-id overloads resolve their text with context.getText at call time,
 * which keeps any styling in the string. Every setter returns the builder for chaining, and a
 * later call to the same setter overwrites the earlier value.
 */
package com.drarivik.backupmaster.ui.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.drarivik.backupmaster.R;

/**
 * Collects a CustomDialog's parts in chained calls; create builds the dialog from them.
 */
public class CustomDialogBuilder {

	private final Context context;
	private CharSequence title;
	private CharSequence message;
	private View view;
	private CharSequence positiveText;
	private DialogInterface.OnClickListener positiveListener;
	private CharSequence negativeText;
	private DialogInterface.OnClickListener negativeListener;
	private DialogInterface.OnKeyListener keyListener;
	private DialogInterface.OnCancelListener cancelListener;

	public CustomDialogBuilder(Context context) {
		this.context = context;
	}

	public CustomDialogBuilder setTitle(int titleId) {
		// Resolved immediately, so only the last title set is used by create.
		title = context.getText(titleId);
		return this;
	}

	public CustomDialogBuilder setMessage(int messageId) {
		return setMessage(context.getText(messageId));
	}

	public CustomDialogBuilder setMessage(CharSequence message) {
		this.message = message;
		return this;
	}

	public CustomDialogBuilder setView(View view) {
		this.view = view;
		return this;
	}

	public CustomDialogBuilder setPositiveButton(int textId, DialogInterface.OnClickListener listener) {
		return setPositiveButton(context.getText(textId), listener);
	}

	public CustomDialogBuilder setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) {
		positiveText = text;
		positiveListener = listener;
		return this;
	}

	/**
	 * A negative button with the plain cancel text.
	 */
	public CustomDialogBuilder setNegativeButton(DialogInterface.OnClickListener listener) {
		// Delegates to the text overload, so this button behaves exactly like one with custom
		// text.
		return setNegativeButton(context.getText(R.string.btn_dialog_cancel), listener);
	}

	public CustomDialogBuilder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) {
		negativeText = text;
		negativeListener = listener;
		return this;
	}

	public CustomDialogBuilder setOnKeyListener(DialogInterface.OnKeyListener listener) {
		keyListener = listener;
		return this;
	}

	public CustomDialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
		cancelListener = listener;
		return this;
	}

	/**
	 * Parts never set stay hidden.
	 */
	public CustomDialog create() {
		CustomDialog dialog = new CustomDialog(context);
		// A part skipped here stays as the layout defines it. CustomDialog's setters for the
		// message, view and buttons are what make those views visible.
		if (title != null) {
			dialog.setTitle(title);
		}
		if (message != null) {
			dialog.setMessage(message);
		}
		if (view != null) {
			dialog.setView(view);
		}
		if (positiveText != null) {
			// The button is shown even with a null listener, and a click then only dismisses the
			// dialog.
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, positiveText, positiveListener);
		}
		if (negativeText != null) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, negativeText, negativeListener);
		}
		// The key and cancel listeners are passed on even when null, which leaves the new dialog
		// without one.
		dialog.setOnKeyListener(keyListener);
		dialog.setOnCancelListener(cancelListener);
		return dialog;
	}
}
