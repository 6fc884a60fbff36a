package com.mellador.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import com.mellador.common.utils.ActivityHelper;

class CancelClickListener$b implements View.OnClickListener {
	final AlertDialog dialog;
	final CancelClickListener outer;

	CancelClickListener$b(CancelClickListener outer, AlertDialog dialog) {
		this.outer = outer;
		this.dialog = dialog;
	}

	public void onClick(View view) {
		// Dismiss before finishing the activity, so the dialog window is not left attached to it.
		this.dialog.dismiss();
		((Activity) this.outer.activity).finish();
		ActivityHelper.getCachedActivity().finish();
	}
}
