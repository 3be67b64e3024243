/*
 * Prints, rather than asserts, what the app's start does on a Robolectric host. It first shows
 * which dialog CheckLicense put up and which activity it started, if any. It then drives the game
 * activity through its own GameLoop thread across the splash, the key sequence, the message screen
 * and the star key's system menu. Unlike GameTest it never sets GameEngine.stopped, so the loop
 * that surface() starts keeps stepping frames by itself, and every wait is a real sleep. Two
 * screenshots of the front buffer are written under target.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;

import com.engine.ScreenRenderer;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start, with Robolectric as the host: `mvn -q test -Dtest=GameStart`. Surefire does not pick
 * this class up by its name, so the test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameStart {

    @Test
    public void start() throws Exception {
        // setup drives CheckLicense through create, start and resume, so its onCreate has run the
        // licence checks and either started the next activity or shown a dialog by the time get
        // returns.
        CheckLicense launcher = Robolectric.buildActivity(CheckLicense.class).setup().get();
        // The latest dialog is the one the failed check showed; when none was shown this is null
        // and the print below throws.
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("CheckLicense shows: " + shadowOf(check).getTitle() + " / " + shadowOf(check).getMessage()
                + " [" + check.getButton(AlertDialog.BUTTON_POSITIVE).getText() + "] ["
                + check.getButton(AlertDialog.BUTTON_NEGATIVE).getText() + "]");
        // getNextStartedActivity gives null when the checks stopped CheckLicense before it could
        // start the game.
        System.out.println("CheckLicense opened: " + shadowOf(launcher).getNextStartedActivity());

        // Behind the licence check: the game as CheckLicense opens it once a licence holds. The
        // host plays the silent placeholder sounds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Building the activity runs GameEngine's constructor, which loads the data and sounds and
        // binds the splash transition.
        FairyTaleGEM game = Robolectric.buildActivity(FairyTaleGEM.class).setup().get();
        GameEngine engine = GameTest.engineOf(game);
        // Creating the surface starts GameLoop on its own thread and sets state 2.
        GameTest.surface(engine);

        // The loop needs this time to fade the logo in before the screenshot.
        Thread.sleep(1500);
        save("target/start-splash.png");
        System.out.println("splash state " + SplashScreen.state);
        // This is the sequence GameTest expects to set splash flag 2. handleKey marks a key for
        // one frame only, so the 200 ms gaps let the loop see each key before the next arrives.
        int[] keys = { KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_9,
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1 };
        for (int key : keys) {
            game.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
            Thread.sleep(200);
        }
        System.out.println("splash flags " + SplashScreen.flags);

        long end = System.currentTimeMillis() + 30000;
        // Screen 1 with the transition back in state 10 means the revealing transition has
        // finished; after 30 s the test goes on regardless.
        while ((engine.screen == 0 || SplashScreen.transition.state != 10) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        // As in GameTest, 5 reveals the rest of the first page, so the screenshot shows it whole.
        game.onKeyDown(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        Thread.sleep(500);
        save("target/start-message.png");
        System.out.println("message screen: \"" + engine.dialog.text + "\" shown to " + engine.dialog.pageStart);

        // The star key marks its index and sends message 1, which opens the system menu on the
        // main thread.
        game.onKeyDown(KeyEvent.KEYCODE_STAR, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR));
        Thread.sleep(200);
        // The main looper runs only when idled here, so the menu, state 1 and the ad appear only
        // after this call.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("* opens: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()
                + ", state " + engine.getState() + ", ad visibility " + FairyTaleGEM.adView.getVisibility());
        // This sets stopped and joins the loop thread, so it does not outlive the test, and stops
        // every sound.
        engine.shutdown();
    }

    private static void save(String path) throws Exception {
        // The front buffer is copied to ARGB_8888 before compressing; the target directory must
        // already exist or FileOutputStream throws.
        Bitmap copy = ScreenRenderer.bitmapFront.copy(Bitmap.Config.ARGB_8888, false);
        try (FileOutputStream out = new FileOutputStream(path)) {
            copy.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + path);
    }
}
