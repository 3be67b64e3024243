package com.dalrevan.FairyTaleGEM_Lite;

import android.app.AlertDialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.engine.ScreenRenderer;
import com.engine.Settings;
import com.engine.SoundPlayer;
import com.engine.SpriteController;
import com.engine.TickClock;

/**
 * The game's view. It makes one of each engine part, steps the splash and then the message screen
 * on GameLoop's thread, and opens the system menu through GameHandler.
 */
public final class GameEngine extends SurfaceView implements SurfaceHolder.Callback {

	public static Context context;
	public static SoundPlayer soundPlayer;
	public static WapLinks wapLinks;
	static SpriteController controller;
	/**
	 * GameLoop runs until this is set. shutdown sets it; the process ends with the activity, so it
	 * is never cleared.
	 */
	static volatile boolean stopped = false;

	final FairyTaleGEM activity;
	int volume;
	final ScreenRenderer renderer = new ScreenRenderer();
	final SpriteLoader loader = new SpriteLoader();
	final DialogBox dialog = new DialogBox();
	final GameHandler handler;
	GameLoop loop;
	/**
	 * 0 is the splash and 1 the message screen.
	 */
	int screen = 0;
	/**
	 * 0 held while paused, 1 held under the system menu, 2 running, 3 leaving.
	 */
	private volatile int state = 0;

	public GameEngine(FairyTaleGEM activity) {
		super(activity);
		this.activity = activity;
		context = activity;
		getHolder().addCallback(this);
		handler = new GameHandler(this);

		controller = new SpriteController();
		controller.init(context);
		// Box 0, the direction pad, is empty. Box 1 covers the whole 480x320 screen and marks
		// the centre key's tracking index, so a tap confirms.
		SpriteController.setBoxes(new int[] { 0, 240 }, new int[] { 0, 160 }, new int[] { 0, 240 }, new int[] { 0, 160 });
		SpriteController.setSlots(new int[] { KeyEvent.KEYCODE_DPAD_CENTER });
		loader.setup(controller, renderer, new Settings());

		// Sounds 0 (music) to 16 are in res/raw; the rest are off.
		int[] soundIds = new int[30];
		for (int i = 0; i < soundIds.length; i++) {
			soundIds[i] = (i <= 16) ? i : -1;
		}
		soundPlayer = new SoundPlayer();
		soundPlayer.initialize(context, soundIds);

		TickClock clock = new TickClock();
		TickClock.reset();
		TickClock.setTickInterval();
		MiscData.loadData();
		dialog.init(renderer, loader, clock, controller);
		SplashScreen.reset();
		SplashScreen.transition.bind(renderer, loader);
		wapLinks = new WapLinks();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (loop == null) {
			renderer.setupScreen(getWidth(), getHeight());
			renderer.resetViewport();
			loop = new GameLoop(this);
			loop.start();
		}
		setState(2);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// The buffer keeps its fixed size; only its scale onto the surface follows the surface.
		ScreenRenderer.realWidth = width;
		ScreenRenderer.realHeight = height;
		renderer.resetViewport();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	final int getState() {
		return state;
	}

	/**
	 * State 0 pauses the sound, and coming back from it to 2 resumes the sound. Any return to 2
	 * hides the ad that the system menu showed.
	 */
	final void setState(int newState) {
		int oldState = state;
		state = newState;
		if (newState == 0) {
			soundPlayer.pauseAll();
		} else if (newState == 2 && oldState != 2) {
			if (oldState == 0) {
				soundPlayer.resumeAll();
			}
			handler.sendEmptyMessage(7);
		}
	}

	final void setVolume(int streamVolume) {
		volume = streamVolume;
	}

	/**
	 * Key codes 0 to 9, *, #, the direction pad and its centre are the controller's tracking
	 * indexes: the key is marked for one frame. * also asks for the system menu.
	 */
	final boolean handleKey(int keyCode) {
		if (keyCode < KeyEvent.KEYCODE_0 || keyCode > KeyEvent.KEYCODE_DPAD_CENTER) {
			return false;
		}
		controller.marks[keyCode] |= 3;
		SplashScreen.pressedKey = keyCode;
		if (keyCode == KeyEvent.KEYCODE_STAR) {
			handler.sendEmptyMessage(1);
		}
		return true;
	}

	final void handleTouch(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
			controller.onTouch((int) (event.getX() * ScreenRenderer.scaleX), (int) (event.getY() * ScreenRenderer.scaleY));
		} else if (action == MotionEvent.ACTION_UP) {
			controller.markSlots();
		}
	}

	/**
	 * Once the splash is over, a transition covers it, and the message screen opens under the
	 * revealing one. On the message screen a closed box is reset and the system menu opens.
	 */
	final void update() {
		SceneAnimator transition = SplashScreen.transition;
		if (screen == 0) {
			if (SplashScreen.state == 100) {
				if (transition.state == 10) {
					transition.setState(2);
				} else if (transition.update()) {
					transition.setState(1);
					screen = 1;
					dialog.reset();
					soundPlayer.play(0, true);
				}
			}
			return;
		}
		transition.update();
		dialog.updateFlags();
		if ((dialog.flags & 16777216) != 0) {
			dialog.reset();
			handler.sendEmptyMessage(1);
		}
	}

	/**
	 * The help page sits under the message, whose text runs from y 40 to about 110.
	 */
	final void draw() {
		if (screen == 0) {
			SplashScreen.render(renderer, loader);
		} else {
			ScreenRenderer.fillRectColor(0, 0, ScreenRenderer.logicalWidth, ScreenRenderer.logicalHeight, 0xFFF4D8);
			int y = 150;
			ScreenRenderer.drawTextOutline(MiscData.s_helpPages[0], 12, y, 0x802060, 0xFFFFFF);
			for (int i = 0; i < MiscData.s_helpTexts.length; i++) {
				if (MiscData.s_helpTexts[i].length() > 0) {
					y += ScreenRenderer.textSizeBase + 1;
					ScreenRenderer.drawTextShadow(MiscData.s_helpTexts[i], 12, y, 0x503010, 0xFFFFFF);
				}
			}
			dialog.drawText();
		}
		SplashScreen.transition.draw();
	}

	/**
	 * Skips the frame when the surface cannot be locked.
	 */
	final void present() {
		if (renderer.lockCanvas(getHolder()) != null) {
			renderer.unlockCanvas();
		}
	}

	/**
	 * The loop is held, the ad is shown, and the menu's buttons and cancel set the next state.
	 */
	final void showExitDialog() {
		setState(1);
		handler.sendEmptyMessage(6);
		new AlertDialog.Builder(activity)
				.setTitle("System Menu")
				.setPositiveButton("Exit", new ExitDialogListener(this))
				.setNegativeButton("Resume", new RetryDialogListener(this))
				.setOnCancelListener(new CancelDialogListener(this))
				.show();
	}

	final void shutdown() {
		stopped = true;
		if (loop != null) {
			try {
				loop.join();
			} catch (InterruptedException e) {
			}
		}
		soundPlayer.stopAll();
	}
}
