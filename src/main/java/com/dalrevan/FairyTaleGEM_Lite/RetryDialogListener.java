/*
 * On the retry button, returns the engine to state 2 so that GameLoop resumes frames.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.content.DialogInterface;

final class RetryDialogListener implements DialogInterface.OnClickListener {

	final GameEngine view;

	RetryDialogListener(GameEngine engine) {
		view = engine;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		view.setState(2);
	}
}
