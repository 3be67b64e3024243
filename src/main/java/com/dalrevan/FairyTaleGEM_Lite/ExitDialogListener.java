/*
 * On the exit button, it silences every sound and sets engine state 3, which halts GameLoop's
 * frame work, then finishes the activity.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener {

	final GameEngine view;

	ExitDialogListener(GameEngine engine) {
		view = engine;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		GameEngine.soundPlayer.stopAll();
		view.setState(3);
		view.activity.finish();
	}
}
