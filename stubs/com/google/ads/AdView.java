package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the ad service's banner view, which is not rebuilt here. It loads no ad: shown, it
 * is a plain solid banner, so the layout and the show and hide calls can be seen.
 */
public class AdView extends View {
    AdRequest request;
    AdListener listener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(0xFFE0A020);
    }

    /** Takes an ad request. */
    public void loadAd(AdRequest adRequest) {
        request = adRequest;
    }

    /** Takes the ad listener. */
    public void setAdListener(AdListener adListener) {
        listener = adListener;
    }
}
