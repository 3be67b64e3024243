package com.dalrevan.FairyTaleGEM_Lite;

/**
 * Declares no methods and only keeps a reference to the activity.
 */
final class AdListenerBridge implements com.google.ads.b {

	final FairyTaleGEM game;

	AdListenerBridge(FairyTaleGEM activity) {
		game = activity;
	}



}
