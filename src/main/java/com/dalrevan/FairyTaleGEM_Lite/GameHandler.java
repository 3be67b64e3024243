/*
 * Runs ad and exit-dialog requests on the looper thread it was created on: what 1 shows the exit
 * dialog, 6 shows the banner and 7 hides it.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.os.Handler;
import android.os.Message;

final class GameHandler extends Handler {

	final GameEngine view;

	GameHandler(GameEngine engine) {
		super();
		view = engine;
	}

	@Override
	public final void handleMessage(Message msg) {
		switch (msg.what) {
			case 1:
				view.showExitDialog();
				// Handled codes become 10 before the base class sees the message.
				msg.what = 10;
				break;
			case 6:
				FairyTaleGEM.showAd();
				msg.what = 10;
				break;
			case 7:
				FairyTaleGEM.hideAd();
				msg.what = 10;
				break;
		}
		super.handleMessage(msg);
	}
}
