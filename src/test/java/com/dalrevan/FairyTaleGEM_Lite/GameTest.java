/*
 * Checks the game activity on a Robolectric host: its window, splash timing and pixels, the hidden
 * key sequence, the message box's reveal and page turns, the system menu, sound pause and resume,
 * key and touch input, volume, links and the data sections. setUp sets GameEngine.stopped before
 * building the activity, so any loop that surface() starts exits at once. The tests then step
 * frames with frame(), a copy of one GameLoop pass; only the first test clears stopped to run the
 * real thread. Sounds are traced by recording every MediaPlayer created and matching its data
 * source against a raw resource.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.engine.ScreenRenderer;
import com.engine.TickClock;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/**
 * The game activity as the launcher opens it. Robolectric is the host: the tests give the view its
 * surface and, but for the loop test, step the frames themselves as GameLoop does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    /**
     * Every player the game creates, in creation order; a sound played twice leaves two entries.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private ActivityController<FairyTaleGEM> controller;
    private FairyTaleGEM activity;
    private GameEngine engine;

    @Before
    public void setUp() {
        // Each player's source is named by its offset in the resource package, so a raw id can be
        // told apart.
        DataSource.setFileDescriptorTransform((fd, offset) -> "offset " + offset);
        // Each source reports a 1000 ms length and no preparation delay, so any sound the game
        // opens can be prepared and started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Recording players here is what lets player() and effects() find them later by data
        // source.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // The frames are stepped by the tests; a loop started by the surface ends at once.
        GameEngine.stopped = true;
        // setup runs onCreate through onResume, so GameEngine exists, but no surface is created
        // until a test calls surface().
        controller = Robolectric.buildActivity(FairyTaleGEM.class).setup();
        activity = controller.get();
        engine = engineOf(activity);
    }

    /** The game view, found where FairyTaleGEM puts it. */
    static GameEngine engineOf(FairyTaleGEM game) {
        // The view is sought by type among ad_layout's children; null comes back when none is a
        // GameEngine.
        ViewGroup layout = game.findViewById(R.id.ad_layout);
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof GameEngine) {
                return (GameEngine) layout.getChildAt(i);
            }
        }
        return null;
    }

    @After
    public void tearDown() {
        // stopped is set again because the loop test clears it. shutdown then joins any running
        // loop thread and stops all sounds, so neither carries into the next test.
        GameEngine.stopped = true;
        engine.shutdown();
    }

    private void surface() {
        surface(engine);
    }

    /** The host's part: the surface is created, then sized. */
    static void surface(GameEngine engine) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(engine).getFakeSurfaceHolder();
        // A copy is iterated, so a callback that adds or removes callbacks cannot throw
        // ConcurrentModificationException.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        // 960 by 640 is twice the 480 by 320 screen that GameEngine's touch box covers, so surface
        // coordinates are halved on the way in.
        holder.emitSurfaceChanged(PixelFormat.RGB_565, 960, 640);
        // This delivers what the surface callbacks posted to the main looper, such as message 7
        // from setState(2).
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One pass of GameLoop's body. */
    private void frame() {
        // The clock ticks first, so transitions and update see this frame's time.
        TickClock.tick();
        GameEngine.controller.updateTransitions(TickClock.getNow());
        engine.update();
        engine.draw();
        engine.present();
        // Marks are cleared last, so a key marked by handleKey before this frame is seen by
        // exactly one update.
        GameEngine.controller.clearTransientMarks();
    }

    private void frames(int count) {
        for (int i = 0; i < count; i++) {
            frame();
        }
    }

    private void key(int keyCode) {
        activity.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        frame();
    }

    private void toMessageScreen() {
        surface();
        // The splash and the covering transition fit well within 400 frames; the assert below
        // fails if the handover never comes.
        for (int i = 0; i < 400 && engine.screen == 0; i++) {
            frame();
        }
        assertEquals(1, engine.screen);
    }

    private DataSource raw(int id) throws Exception {
        // Sound ids are taken to run consecutively from sound00. The transform in setUp turns the
        // resource's offset into the source name, so equal offsets mean the same raw file.
        try (AssetFileDescriptor afd = activity.getResources().openRawResourceFd(R.raw.sound00 + id)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    private MediaPlayer player(int id) throws Exception {
        DataSource source = raw(id);
        MediaPlayer found = null;
        // The scan keeps the last match, the player of the most recent play of that sound, or null
        // if it was never played.
        for (MediaPlayer player : players) {
            if (shadowOf(player).getDataSource().equals(source)) {
                found = player;
            }
        }
        return found;
    }

    private ShadowMediaPlayer.State state(MediaPlayer player) {
        return shadowOf(player).getState();
    }

    private int pixel(int x, int y) {
        // The mask drops alpha, so pixels compare as RGB.
        return ScreenRenderer.bitmapFront.getPixel(x, y) & 0xFFFFFF;
    }

    /** RGB_565 keeps 5 or 6 bits a channel. */
    private static void assertNear(int expected, int actual) {
        // Each of the three 8-bit channels must lie within 16 of the expected value; RGB_565 drops
        // the low 3 or 2 bits, which moves a channel by at most 7.
        for (int shift = 0; shift < 24; shift += 8) {
            assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 16);
        }
    }

    private static String splashProgress() {
        // Joining state, alpha and frame count means any step of the splash changes the string.
        return SplashScreen.state + "/" + SplashScreen.alpha + "/" + SplashScreen.frameCount;
    }

    @Test
    public void startsFullScreenWithTheViewInAdLayoutAndTheLoopStepsOnlyInState2() throws Exception {
        assertSame(activity.findViewById(R.id.ad_layout), engine.getParent());
        assertEquals(View.GONE, FairyTaleGEM.adView.getVisibility());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        // This is the only test that lets the real loop thread run.
        GameEngine.stopped = false;
        surface();
        assertEquals(2, engine.getState());
        long end = System.currentTimeMillis() + 5000;
        // With the loop running, the splash is polled for up to 5 s until it reaches state 10.
        while (SplashScreen.state < 10 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertTrue(SplashScreen.state >= 10);

        // The activity's pause sets state 0, which pauses the sound.
        controller.pause();
        assertEquals(0, engine.getState());
        // The first sleep lets a frame already in progress finish; the progress is then unchanged
        // over the next 400 ms.
        Thread.sleep(150);
        String held = splashProgress();
        Thread.sleep(400);
        assertEquals(held, splashProgress());

        // A direct return to state 2 must start the splash moving again within 5 s.
        engine.setState(2);
        end = System.currentTimeMillis() + 5000;
        while (held.equals(splashProgress())
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNotEquals(held, splashProgress());
    }

    @Test
    public void splashFadesTheLogoInHoldsItAndHandsOverToTheMessageScreen() {
        surface();
        frame();
        // After the first frame the centre is still black.
        assertEquals(0, pixel(240, 160));
        frames(12);
        // Twelve frames later the splash is in state 20, with a white background and the blue logo
        // at the centre.
        assertEquals(20, SplashScreen.state);
        assertEquals(Color.WHITE & 0xFFFFFF, pixel(5, 5));
        assertNear(0x2050C0, pixel(240, 160));
        frames(70);
        assertEquals(100, SplashScreen.state);
        // After 70 more frames the splash is done in state 100 with bit 1 of its flags set.
        assertEquals(1, SplashScreen.flags & 1);
        frames(3);
        // update sees the idle transition, state 10, and starts covering it with state 2.
        assertEquals(2, SplashScreen.transition.state);
        for (int i = 0; i < 200 && engine.screen == 0; i++) {
            frame();
        }
        // When the covering transition finishes, update switches to the message screen and starts
        // revealing with state 1, which ends in state 10.
        assertEquals(1, engine.screen);
        for (int i = 0; i < 200 && SplashScreen.transition.state != 10; i++) {
            frame();
        }
        assertEquals(10, SplashScreen.transition.state);
    }

    @Test
    public void theHiddenKeySequenceSetsFlag2AndAWrongKeyRestartsIt() {
        surface();
        frame();
        int[] sequence = { KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_9,
                KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1 };
        key(sequence[0]);
        key(sequence[1]);
        // The first two keys are right and 3 is wrong, so the combo index falls back to 0.
        key(KeyEvent.KEYCODE_3);
        assertEquals(0, SplashScreen.comboIndex);
        for (int code : sequence) {
            // Flag 2 stays clear until the last key of the full sequence.
            assertEquals(0, SplashScreen.flags & 2);
            key(code);
        }
        assertEquals(2, SplashScreen.flags & 2);
    }

    @Test
    public void theMessageScreenRevealsTurnsAndClosesMessage1WithTheHelpPage() throws Exception {
        toMessageScreen();
        DialogBox box = engine.dialog;
        // Entering screen 1 reset the box to message 1 and started sound 0 looping.
        assertTrue(box.text.startsWith("Welcome"));
        assertTrue(player(0).isLooping());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player(0)));
        // One more character every three frames.
        // One more character at a time, after a pause.
        int start = box.pageStart;
        // Each of the six frames reveals at most one character, and the six together reveal at
        // least two.
        for (int i = 0; i < 6; i++) {
            int shown = box.pageStart;
            frame();
            assertTrue(box.pageStart - shown <= 1);
        }
        assertTrue(box.pageStart >= start + 2);
        // The help page sits below the message, on the plain background.
        boolean helpDrawn = false;
        // Row 168 lies in the help text that draw starts at y 150. Any pixel there other than the
        // background colour shows that text was drawn.
        for (int x = 12; x < 200; x++) {
            helpDrawn |= pixel(x, 168) != 0xFFF4D8;
        }
        assertTrue(helpDrawn);

        // Key 5 reveals the rest of the page: page full is set, pageStart stops just past the
        // two-character %P code, and sound 16 plays once.
        key(KeyEvent.KEYCODE_5);
        frame();
        assertTrue((box.flags & 67108864) != 0);
        assertEquals(box.text.indexOf("%P") + 2, box.pageStart);
        assertNotNull(player(16));
        // Each play of sound 16 creates a new player, so effects() counts plays.
        assertEquals(1, effects());

        // The centre key confirms the full page, and the page turns by saving the position after
        // %P.
        key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(box.text.indexOf("%P") + 2, box.savedIndex);
        // A direction key reveals without confirming or a sound.
        key(KeyEvent.KEYCODE_DPAD_LEFT);
        frame();
        // Bit 268435456, finished, means the last page is fully shown.
        assertTrue((box.flags & 268435456) != 0);
        assertEquals(2, effects());
        // A key released for over 150 ms taps again.
        Thread.sleep(200);
        // This frame sees the key released past 150 ms, so the next 5 counts as a new tap.
        frame();
        key(KeyEvent.KEYCODE_5);
        // A confirm on the finished text closes the box, sets bit 16777216 and plays the third
        // effect.
        assertTrue((box.flags & 16777216) != 0);
        assertEquals(3, effects());

        // The closed box is reset and the system menu opens.
        frame();
        // The frame reset the box and sent message 1; idling lets the handler open the menu, whose
        // opening sets state 1.
        idle();
        assertTrue((box.flags & 16777216) == 0);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(1, engine.getState());
    }

    private int effects() throws Exception {
        DataSource source = raw(16);
        int count = 0;
        for (MediaPlayer player : players) {
            if (shadowOf(player).getDataSource().equals(source)) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void theStarKeyOpensTheSystemMenuWhoseExitStopsSoundAndFinishes() throws Exception {
        toMessageScreen();
        // The star key sends message 1. Once idled, the menu is showing, state is 1 and message 6
        // has made the ad visible.
        key(KeyEvent.KEYCODE_STAR);
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(menu.isShowing());
        assertEquals(1, engine.getState());
        assertEquals(View.VISIBLE, FairyTaleGEM.adView.getVisibility());

        // Exit sets state 3, finishes the activity and stops the music player.
        menu.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(3, engine.getState());
        assertTrue(activity.isFinishing());
        assertEquals(ShadowMediaPlayer.State.STOPPED, state(player(0)));
    }

    @Test
    public void resumeAndCancelGoBackToState2AndHideTheAd() {
        surface();
        // onKeyDown returns true because handleKey accepts the star key even before the message
        // screen.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_STAR, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_STAR)));
        idle();
        // Resume returns to state 2, and leaving state 1 sends message 7, which hides the ad
        // again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(2, engine.getState());
        assertEquals(View.GONE, FairyTaleGEM.adView.getVisibility());

        engine.showExitDialog();
        idle();
        assertEquals(View.VISIBLE, FairyTaleGEM.adView.getVisibility());
        // Cancelling the menu takes the same route back to state 2 and hides the ad.
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertEquals(2, engine.getState());
        assertEquals(View.GONE, FairyTaleGEM.adView.getVisibility());
    }

    @Test
    public void otherKeysFallThroughToTheActivity() {
        // BACK lies outside the 0 to DPAD_CENTER range handleKey takes, so the activity's default
        // handling finishes it on the up event.
        assertFalse(engine.handleKey(KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pauseHoldsTheGameAndStopsTheMusicAndTheSurfaceResumesBoth() throws Exception {
        toMessageScreen();
        // The shadow reports the music player as stopped once pause has set state 0.
        controller.pause();
        assertEquals(0, engine.getState());
        assertEquals(ShadowMediaPlayer.State.STOPPED, state(player(0)));
        // A new surface sets state 2 from 0, which resumes the music.
        surface();
        assertEquals(2, engine.getState());
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player(0)));
    }

    @Test
    public void aNewTrackReleasesTheLastOne() throws Exception {
        toMessageScreen();
        // Starting track 1 leaves the old track's player in END, that is released.
        GameEngine.soundPlayer.play(1, false);
        assertEquals(ShadowMediaPlayer.State.END, state(player(0)));
        assertEquals(ShadowMediaPlayer.State.STARTED, state(player(1)));
    }

    @Test
    public void aTapConfirms() throws Exception {
        toMessageScreen();
        frame();
        long now = android.os.SystemClock.uptimeMillis();
        // The touch falls inside the whole-screen box, and the up event's markSlots marks the
        // centre key.
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 600, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 600, 300, 0));
        frame();
        frame();
        // Two frames let the mark confirm the page, with one effect sound. The centre key's index,
        // 23, is cleared again by clearTransientMarks.
        assertTrue((engine.dialog.flags & 67108864) != 0);
        assertEquals(1, effects());
        assertEquals(0, GameEngine.controller.marks[23]);
    }

    @Test
    public void theGameReadsTheMusicStreamVolume() {
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // The volume is set before the activity is built, because the engine reads the music
        // stream volume at creation.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
        FairyTaleGEM game = Robolectric.buildActivity(FairyTaleGEM.class).setup().get();
        assertEquals(7, engineOf(game).volume);
        assertEquals(AudioManager.STREAM_MUSIC, game.getVolumeControlStream());
    }

    @Test
    public void openUrlStartsAViewIntentAndStopsTheSound() throws Exception {
        toMessageScreen();
        // openUrl must start a VIEW intent for the link and stop the music.
        WapLinks.openUrl("http://wap.gamestudio.example");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://wap.gamestudio.example", intent.getDataString());
        assertEquals(ShadowMediaPlayer.State.STOPPED, state(player(0)));
    }

    @Test
    public void miscDatLoadsItsSections() {
        // MiscData.loadData ran in GameEngine's constructor during setUp, so these values come
        // from the shipped data file.
        assertEquals(14, MiscData.dataOffsetA);
        assertEquals(142, MiscData.dataOffsetG);
        assertEquals(0, MiscData.spriteDefs.length);
        assertEquals(0, MiscData.objectDefs.length);
        assertEquals(20, MiscData.frameOffsets.length);
    }
}
