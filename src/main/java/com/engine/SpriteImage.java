/*
 * Wraps a bitmap decoded from a slice of a byte array; width and height read as 0 when decoding
 * produced no bitmap.
 */
package com.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class SpriteImage {

    public Bitmap bitmap;

    public SpriteImage(byte[] data, int offset, int length) {
        bitmap = BitmapFactory.decodeByteArray(data, offset, length);
    }

    public final int getWidth() {
        return (bitmap == null) ? 0 : bitmap.getWidth();
    }

    public final int getHeight() {
        return (bitmap == null) ? 0 : bitmap.getHeight();
    }
}
