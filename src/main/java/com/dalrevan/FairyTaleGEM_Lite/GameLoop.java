/*
 * Background thread that runs frames, about 15 per second, until GameEngine.stopped is set.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import com.engine.ScreenRenderer;
import com.engine.TickClock;

final class GameLoop extends Thread {

	final GameEngine view;
	GameLoop(GameEngine engine) {
		super();
		view = engine;
	}

	@Override
	public final void run() {
		while (!GameEngine.stopped) {
			long startTime = System.currentTimeMillis();
			TickClock.tick();
			// A frame runs only in engine state 2 and while the renderer isn't locked.
			if (!ScreenRenderer.isFrameLocked() && view.getState() == 2) {
				GameEngine.controller.updateTransitions(TickClock.getNow());
				view.update();
				view.draw();
				view.present();
				GameEngine.controller.clearTransientMarks();
			}

			long elapsed = System.currentTimeMillis() - startTime;
			// Pads each pass to 66 ms: a 20 ms frame sleeps 46 ms, and a frame of 66 ms or more
			// loops at once.
			if (elapsed < 66) {
				try {
					sleep(66 - elapsed);
				} catch (Exception e) {
				}
			}
		}
	}

}
