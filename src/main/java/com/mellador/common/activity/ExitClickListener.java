/*
 * Handles a click by dismissing the dialog, then finishing the activity reached through the cancel
 * listener and then the activity that ActivityHelper returns as cached.
 */
package com.mellador.common.activity;

import android.app.AlertDialog;
import android.view.View;

import com.mellador.common.utils.ActivityHelper;

class ExitClickListener implements View.OnClickListener {
	final AlertDialog dialog;
	final CancelClickListener listener;

	ExitClickListener(CancelClickListener listener, AlertDialog dialog) {
		this.listener = listener;
		this.dialog = dialog;
	}

	public void onClick(View view) {
		this.dialog.dismiss();
		this.listener.activity.finish();
		ActivityHelper.getCachedActivity().finish();
	}
}
