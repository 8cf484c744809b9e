package com.drarivik.backupmaster.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.drarivik.backupmaster.R;

/**
 * The app's dialog: a title, a message or a custom view, and up to two buttons. A button click
 * calls its listener, if any, and then dismisses the dialog.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context) {
		this(context, R.layout.dialog_custom);
	}

	protected CustomDialog(Context context, int layoutId) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
	}

	@Override
	public void setTitle(CharSequence title) {
		((TextView) findViewById(R.id.dialog_title)).setText(title);
	}

	public void setMessage(CharSequence message) {
		TextView messageView = (TextView) findViewById(R.id.dialog_message);
		messageView.setText(message);
		messageView.setVisibility(View.VISIBLE);
	}

	public void setView(View view) {
		FrameLayout content = (FrameLayout) findViewById(R.id.dialog_content);
		content.addView(view);
		content.setVisibility(View.VISIBLE);
	}

	/**
	 * which is DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, and is passed on to the
	 * listener.
	 */
	public void setButton(final int which, CharSequence text, final DialogInterface.OnClickListener listener) {
		Button button = (Button) findViewById(which == DialogInterface.BUTTON_POSITIVE
				? R.id.dialog_button_positive : R.id.dialog_button_negative);
		button.setText(text);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(CustomDialog.this, which);
				}
				dismiss();
			}
		});
	}
}
