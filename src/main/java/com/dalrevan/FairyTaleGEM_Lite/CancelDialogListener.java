/*
 * When a dialog is cancelled, puts the engine back in state 2, the only state in which GameLoop
 * runs frames.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnCancelListener {

	final GameEngine view;

	CancelDialogListener(GameEngine engine) {
		view = engine;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		view.setState(2);
	}
}
