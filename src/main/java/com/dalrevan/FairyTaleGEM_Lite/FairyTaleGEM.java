/*
 * Hosts the game. onCreate sets up a fullscreen landscape window and builds the GameEngine view.
 * It places that view in a layout that also holds a banner ad view, kept hidden until asked for.
 * The ad view and its request are held statically, so GameHandler can toggle the banner through
 * showAd and hideAd. Keys and touches go to the engine first. Pausing drops the engine to state 0,
 * which stops GameLoop's update and draw. Destroying the activity shuts the engine down and then
 * ends the process.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class FairyTaleGEM extends Activity {

    /**
     * Points at the running activity; assigned in onCreate.
     */
    public static FairyTaleGEM instance = null;

    public static AudioManager audioManager;
    public static AdView adView;
    public static AdRequest adRequest;
    private static String TAG = "FairyTaleGEM";
    public WapLinks wapLinks;
    private GameEngine gameView;

    /**
     * Precondition: onCreate must have run, since adView is assigned only at its end; before that
     * this dereferences null. Each show asks for a fresh ad.
     */
    public static void showAd() {
        adView.setEnabled(true);
        adView.loadAd(adRequest);
        // In hideAd the ad is GONE, so a hidden ad takes no layout space.
        adView.setVisibility(View.VISIBLE);
    }

    public static void hideAd() {

        // Disabling as well as hiding keeps the gone banner from reacting to input.
        adView.setVisibility(View.GONE);
        adView.setEnabled(false);

    }

    /**
     * Sounds are stopped once another activity takes over, so game audio doesn't play on behind
     * it.
     */
    public final void launchIntent(Intent intent) {
        startActivity(intent);
        GameEngine.soundPlayer.stopAll();
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        System.out.println("init activity");

        // requestWindowFeature must run before any setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        instance = this;
        System.out.println("bf aud:" + audioManager);
        // Fetched before the engine exists, because its music-stream volume becomes the engine's
        // starting volume below.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // The same stream the game's starting volume is read from below.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        gameView = new GameEngine(this);
        setContentView(gameView);
        // Read from the engine's static field, so the engine must be constructed first.
        wapLinks = GameEngine.wapLinks;

        gameView.setVolume(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        System.out.println("back sysvol:" + gameView.volume);

        WapLinks.sim = "";
        adRequest = new AdRequest();

        // The game view is then placed inside ad_layout of the main layout, so the banner can sit
        // over it.
        setContentView(R.layout.main);
        RelativeLayout relative = findViewById(R.id.ad_layout);
        relative.addView(gameView);
        AdView admob = findViewById(R.id.ad);
        admob.loadAd(adRequest);
        // The first ad is loaded but kept GONE until showAd is called.
        admob.setVisibility(View.GONE);

        AdListenerBridge adListener = new AdListenerBridge(this);
        admob.setAdListener(adListener);

        adView = admob;
        // Raising the banner above the game view keeps it drawn on top when shown.
        relative.bringChildToFront(adView);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("doEndApp");
        // Engine shutdown has to come before killProcess, which ends the whole process.
        gameView.shutdown();

        android.os.Process.killProcess(android.os.Process.myPid());
        instance = null;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The engine sees each key first; only keys it declines reach the default handling, such
        // as Back.
        return gameView.handleKey(keyCode) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        System.out.println("from sp");
        // Leaving state 2 makes GameLoop skip update and draw while paused.
        gameView.setState(0);
        super.onPause();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        System.out.println("onresume");
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the engine and is reported as consumed.
        gameView.handleTouch(event);
        return true;
    }

    /**
     * Omits the super call, so no view state is stored for recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
    }
}
