/*
 * Shows a centred splash image on white under a black overlay that fades out, holds, fades back in
 * and holds again. At the same time it checks an 8-key sequence that other code feeds in through
 * pressedKey. render advances one step per call. Results appear as bits of flags: bit 1 when the
 * fade back in completes, bit 2 when the sequence matches. reset returns to the first state but
 * leaves sequence progress as it is.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.view.KeyEvent;

import com.engine.ScreenRenderer;
import com.engine.SpriteImage;

final class SplashScreen{
    static int state = 0;
    static int alpha = 0;
    static int frameCount = 0;
    static int comboTimer = 0;
    static int comboIndex = 0;

    static int marginX = 5;
    static int marginY = 5;
    static int lineSpacing = 58;
    static int pressedKey = 0;
    static int maxCount = 100;
    static int[] comboSequence = new int[] { KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_9, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1 };
    public static SceneAnimator transition = new SceneAnimator();
    static Shuffler shuffler = new Shuffler();

    public static int flags = 0;

    public static void reset() {
        frameCount = 0;
        state = 0;
        flags = 0;
        alpha = 0xFF;
    }

    public static void render(ScreenRenderer screen, SpriteLoader loader) {
        ScreenRenderer.fillRectColor(0, 0, ScreenRenderer.logicalWidth, ScreenRenderer.logicalHeight, 0xFFFFFF);

        // Fading out takes 9 calls (255, 225, ... 15, then below 0, clamped to 0), followed by a
        // 30-call hold. Fading back in takes 9 calls and sets bit 1, followed by another 30-call
        // hold. State 100 has no case, so the overlay then stays fully opaque.
        switch(state) {
            case 0:
                state = 10;
                alpha = 0xFF;
                break;
            case 10:
                alpha -= 30;
                if(alpha <= 0) {
                    alpha = 0;
                    state = 20;
                    frameCount = 30;
                }
                break;
            case 20:
                --frameCount;
                if(frameCount <= 0) {
                    state = 30;
                }
                break;
            case 30:
                alpha += 30;
                if(alpha >= 0xFF) {
                    alpha = 0xFF;
                    state = 35;
                    frameCount = 30;
                    flags |= 1;
                }
                break;
            case 35:
                --frameCount;
                if(frameCount <= 0) {
                    state = 100;
                }
                break;
        }

        SpriteImage img = SpriteLoader.loadImage(129);
        int left = (ScreenRenderer.logicalWidth - img.getWidth()) / 2;
        int top = (ScreenRenderer.logicalHeight - img.getHeight()) / 2;
        screen.drawSprite(img, left, top);

        // The overlay is drawn at the current alpha, and the alpha is set back to 0xFF so later
        // drawing is opaque.
        ScreenRenderer.setGlobalAlpha(alpha);
        ScreenRenderer.fillRectColor(0, 0, ScreenRenderer.logicalWidth, ScreenRenderer.logicalHeight, 0);
        ScreenRenderer.setGlobalAlpha(0xFF);

        // When a frame runs, pressedKey must equal each comboSequence entry in turn; any other
        // nonzero count restarts the sequence. With no presses, progress survives 30 frames after
        // the last match. Matching all 8 entries sets flag bit 2 and stops the check.
        if((flags & 2) == 0) {
            if(pressedKey == comboSequence[comboIndex]) {
                // Clearing the key lets one press match only one entry; the sequence repeats keys,
                // so without this a single held value would match several entries on successive
                // frames.
                pressedKey = 0;
                ++comboIndex;
                comboTimer = 30;
                if(comboIndex == comboSequence.length) {
                    flags |= 2;
                    comboIndex = 0;
                }
            } else {
                if(pressedKey <= 0) {
                    if(comboTimer > 0) {
                        --comboTimer;
                    }

                    if(comboTimer == 0) {
                        comboIndex = 0;
                    }
                } else {
                    comboIndex = 0;
                }
            }
        }
    }
}
