/*
 * Builds a dialog's content in code: a spinner above a message line, centred in a vertical layout.
 */
package com.ralrilor.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A small modal dialog with a spinner and a message, shown while a request runs.
 */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, String msg) {
		super(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// The padding is in pixels, not dp.
		layout.setPadding(40, 40, 40, 40);
		layout.addView(new ProgressBar(context));
		TextView text = new TextView(context);
		text.setText(msg);
		layout.addView(text);
		setContentView(layout);
		// Only outside touches are blocked; cancelable keeps its default, so the back key still
		// closes the dialog.
		setCanceledOnTouchOutside(false);
	}
}
