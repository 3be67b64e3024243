/*
 * Ad listener that keeps a reference to the game activity.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import com.google.ads.AdListener;

final class AdListenerBridge implements AdListener {

	final FairyTaleGEM game;

	AdListenerBridge(FairyTaleGEM activity) {
		game = activity;
	}



}
