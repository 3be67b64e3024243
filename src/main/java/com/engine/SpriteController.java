/*
 * Turns screen touches into per-key press tracking for a fixed set of Android key codes, and adds
 * small helpers for little-endian numbers, UTF-8 text, assets and one save file in app storage.
 * onTouch() tests a point against a direction pad box and a row of button boxes, and ORs bit 0
 * into marks at the index that slots maps each hit to. updateTransitions() then folds those marks
 * into counts, states and lastStates, which isTapped(), isHeld() and hasRepeated() read.
 * markSlots() and clearTransientMarks() afterwards wipe the key marks. View, box, slot and file
 * state is static and shared by all instances, while the tracking arrays belong to each instance.
 */
package com.engine;

import android.content.Context;
import android.view.KeyEvent;

public final class SpriteController {

    /**
     * Set by init(); readAsset() and checkFilePath() dereference it, so they need init() to have
     * run first.
     */
    static Context context;

    /** View offset. */
    public static int  viewX = 0;
    public static int  viewY = 0;

    /** View size. */
    public static int viewWidth   = 240;
    /**
     * onTouch() flips touches against viewHeight when rotating; setView(), and so init(),
     * overwrite both sizes.
     */
    public static int viewHeight  = 320;

    /**
     * False from the constructor and during init(), true once init() has zeroed tracking and
     * installed the default view.
     */
    public static boolean ready = false;

    /**
     * Bits 0 and 2 make onTouch() rotate incoming coordinates; setView() resets it to 0.
     */
    public static int mode = 0;

    /*
     * Maps input indices to mark indices.
     * Filled by setView() and setSlots().
     */
    public static int[] slots = new int[32];

    /* Accumulates direction/button bits set by onTouch(). */
    public static int hitMask = 0;

    /* Last touch coordinates, rotated when the mode requires it. */
    public static int touchX = 0;
    public static int touchY = 0;

    /*
     * Bounding-box tables (10 entries each).
     * Slot 0 is the direction pad.
     * Slots 1-9 are button rectangles.
     * Written by setBoxes().
     */
    public static int[] centersX  = new int[10];
    public static int[] centersY  = new int[10];
    public static int[] halfWidths = new int[10];
    public static int[] halfHeights = new int[10];
    public static int[] spareA  = new int[10];
    public static int[] spareB  = new int[10];

    /* Bit 1 enables the direction pad. */
    public static int enabledMask = 0x07;

    /* Bit 0: file already existed, bit 1: file exists or was created, bit 2: check done. */
    public static int statusFlags = 0;

    /*
     * Per-slot tracking (indices 0-29).
     * counts[i]:     consecutive updates the slot was marked, 0 when released.
     * states[i]:     state taken from transitionTable on press, 0 when released.
     * lastStates[i]: previous state, cleared on release more than 150 ms after the last press.
     * marks[i]:      bit 0 = marked by a touch, bit 1 = cleared by clearTransientMarks().
     */
    private static java.io.FileOutputStream outputStream = null;
    private static java.io.FileInputStream  inputStream  = null;
    /**
     * Save file path, set only by checkFilePath(). saveToFile() and loadFromFile() reset their
     * stream field to null after use, because ensureFile() reads a non-null field as proof that
     * its own open succeeded.
     */
    private static String filePath = null;

    /** Scratch buffer (0x1011 bytes). */
    static byte[] buffer = new byte[(0x1000 + 16) + 1];
    /**
     * Time passed to updateTransition() at the slot's last held update, compared with the release
     * time for the 150 ms rule.
     */
    public long[] lastTimes = new long[30];
    public byte[] states = new byte[30];
    public byte[] lastStates = new byte[30];
    public byte[] counts = new byte[30];
    public byte[] marks = new byte[30];
    /*
     * Transition table used by updateTransition(), indexed by lastState (0-3).
     * On press (marked true): interprets lastState via this table.
     * On release (marked false): if elapsed > 150ms, clears lastState to 0.
     * Values: lastState 0->1, lastState 1->2, lastState 2->2, lastState 3->2.
     */
    public byte[] transitionTable = { 1, 2, 2, 2 };

    /**
     * The instance arrays start zeroed; ready stays false until init() runs.
     */
    public SpriteController() {
        ready = false;
    }

    /**
     * Euclidean length of (dx, dy); onTouch() calls it only on unit vectors, where it is 1.
     */
    private static float magnitude(float dx, float dy) {
        return (float)Math.sqrt((dx * dx) + (dy * dy));
    }

    /**
     * Adding 256 before masking maps a signed byte to 0..255: -1 gives 255, 127 stays 127.
     */
    public static int unsignedByte(byte value) {
        return (value + 256) & 0xff;
    }

    /**
     * Advances one tracking index and returns its new count. A held update bumps the count, stamps
     * the time and steps the state through transitionTable, so a fresh press gives state 1 and
     * later updates give 2. A release zeroes count and state, but clears lastState only when more
     * than 150 ms passed since the last held update. Example: held at 1000 (count 1, state 1),
     * held at 1016 (state 2), released at 1032, held at 1100: lastState is still 2, so the new
     * press starts at state 2 and isTapped() stays false.
     */
    private int updateTransition(long now, int slot, boolean held) {
        int count;
        if (held) {
            // counts is a byte, so 128 consecutive held updates take it to -128.
            counts[slot]++;
            lastTimes[slot] = now;
            states[slot] = transitionTable[lastStates[slot]];
            lastStates[slot] = states[slot];
            count = counts[slot];
        } else {
            if (now - lastTimes[slot] > 150L) {
                lastStates[slot] = 0;
            }
            counts[slot] = 0;
            states[slot]  = 0;
            count = counts[slot];
        }
        return count;
    }

    /**
     * Same idea for 16 bits: -1 gives 65535.
     */
    public static int unsignedShort(short value) {
        return (value + 0x10000) & 0xffff;
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences into chars, dropping U+FEFF and the
     * newline, carriage return, tab and backspace controls. Lead bytes with the top bit set that
     * are neither 110xxxxx nor 1110xxxxx, such as four-byte leads or stray continuation bytes,
     * throw. Example: E2 82 AC gives (2 << 12) + (2 << 6) + 0x2C = 0x20AC.
     */
    public static String readUtf8(byte[] bytes) throws java.io.UTFDataFormatException {
        StringBuffer result = new StringBuffer();
        int pos = 0;
        int end = bytes.length;
        while(pos < end) {
            int next = pos + 1;
            int ch1 = unsignedByte(bytes[pos]);
            if ((ch1 & 240) == 224) {
                // next already points past the lead byte, and two continuation bytes must follow
                // it.
                if (next + 2 > end) {
                    throw new java.io.UTFDataFormatException("truncated 3");
                }
                int third = next + 1;
                int ch2 = unsignedByte(bytes[next]);
                pos = third + 1;
                int ch3 = unsignedByte(bytes[third]);
                // Both continuation bytes must match 10xxxxxx.
                if (((ch2 & 192) != 128) || ((ch3 & 192) != 128)) {
                    throw new java.io.UTFDataFormatException("invalid format");
                }
                char value = (char)((((ch1 & 15) << 12) + ((ch2 & 63) << 6) + (ch3 & 63)));
                if (value != '\uFEFF') {
                    result.append(value);
                }
            } else { if ((ch1 & 224) == 192) {
                if (next + 1 > end) {
                    throw new java.io.UTFDataFormatException("truncated 2");
                }
                pos = next + 1;
                int ch2 = unsignedByte(bytes[next]);
                if ((ch2 & 192) != 128) {
                    throw new java.io.UTFDataFormatException("invalid format");
                }
                char value = (char)((((ch1 & 31) << 6) + (ch2 & 63)));
                result.append(value);
            } else { if ((ch1 & 128) != 0) {
                throw new java.io.UTFDataFormatException("format error");
            } else { if ((char)ch1 != '\n' && (char)ch1 != '\r' && (char)ch1 != '\t' && (char)ch1 != '\b') {
                result.append((char)ch1);
            }
                pos = next;
            }}}
        }
        return result.toString();
    }

    /**
     * Indices outside 0..29 are ignored, so a slots value out of that range marks nothing.
     */
    private void addMark(int rawId, byte mark) {
        int index = rawId;
        if (!(index >= 30 || index < 0)) {
            marks[index] |= mark;
        }
    }

    /**
     * Resets mode and installs the default input-to-slot map for slots[0-18], whose values are key
     * codes; entries 17 and 18 repeat the centre key and 3. Entries 21 and up, set by setSlots(),
     * are kept.
     */
    public static void setView(int x, int y, int w, int h) {
        // mode 0 turns off touch rotation in onTouch().
        mode = 0;
        // Android key codes for 0..9, #, *, up, down, left, right and centre run from 7 to 23, so
        // each value stays inside the 30 tracking entries.
        slots[0] = KeyEvent.KEYCODE_0;
        slots[1] = KeyEvent.KEYCODE_1;
        slots[2] = KeyEvent.KEYCODE_2;
        slots[3] = KeyEvent.KEYCODE_3;
        slots[4] = KeyEvent.KEYCODE_4;
        slots[5] = KeyEvent.KEYCODE_5;
        slots[6] = KeyEvent.KEYCODE_6;
        slots[7] = KeyEvent.KEYCODE_7;
        slots[8] = KeyEvent.KEYCODE_8;
        slots[9] = KeyEvent.KEYCODE_9;
        slots[10] = KeyEvent.KEYCODE_POUND;
        slots[11] = KeyEvent.KEYCODE_STAR;
        slots[12] = KeyEvent.KEYCODE_DPAD_UP;
        slots[13] = KeyEvent.KEYCODE_DPAD_DOWN;
        slots[14] = KeyEvent.KEYCODE_DPAD_LEFT;
        slots[15] = KeyEvent.KEYCODE_DPAD_RIGHT;
        slots[16] = KeyEvent.KEYCODE_DPAD_CENTER;
        slots[17] = KeyEvent.KEYCODE_DPAD_CENTER;
        slots[18] = KeyEvent.KEYCODE_3;
        SpriteController.viewX = x;
        SpriteController.viewY = y;
        SpriteController.viewWidth = w;
        SpriteController.viewHeight = h;
    }

    /**
     * Lowest byte first: 0x12345678 is stored as 78 56 34 12 from offset onwards.
     */
    public static void writeIntLE(int value, byte[] bytes, int offset) {
        bytes[offset + 3] = (byte)(value >> 24 & 255);
        bytes[offset + 2] = (byte)(value >> 16 & 255);
        bytes[offset + 1] = (byte)(value >> 8 & 255);
        bytes[offset] = (byte)(value & 255);
    }

    /**
     * Calls skip() until count bytes are passed, the stream returns a nonpositive count, or it
     * throws; exceptions are swallowed and the caller is not told how far it got.
     */
    public static void skipFully(java.io.InputStream input, long count) {
        try {
            while (true) {
                long skipped = input.skip(count);
                // skip returns 0 at the end of the stream, so that ends the loop too.
                if (skipped >= count || skipped <= 0) {
                    break;
                }
                count -= skipped;
                if (count <= 0) {
                    break;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Loops because one read() may return fewer bytes than asked; stops when bytes is full, at end
     * of stream or on any exception, which is swallowed, so a short read cannot be told apart.
     */
    public static void readFully(java.io.InputStream input, byte[] bytes) {
        int total = 0;
        try {
            while (true) {
                int read = input.read(bytes, total, bytes.length - total);
                total += read;
                if (read == -1) {
                    break;
                }
                if (total >= bytes.length) {
                    break;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Closes a stream that a failed read or write left open; null and a failed close are ignored.
     */
    public static void closeQuietly(java.io.Closeable stream) {
        try {
            if (stream != null) stream.close();
        } catch (java.io.IOException ignored) {}
    }

    /**
     * Replaces the save file's content with the first count bytes; checkFilePath() must have set
     * filePath. Write errors are swallowed after closing the raw stream.
     */
    public static void saveToFile(byte[] bytes, int count) {
        try {
            outputStream = new java.io.FileOutputStream(filePath);
            java.io.BufferedOutputStream buffered = new java.io.BufferedOutputStream(outputStream);
            buffered.write(bytes, 0, count);
            // Closing the buffered wrapper flushes the bytes into the file before the raw stream
            // is closed.
            buffered.close();
            outputStream.close();
        } catch (java.io.IOException ignored) {
            closeQuietly(outputStream);
        }
        outputStream = null;
    }

    /**
     * Copies values into slots[21] onwards, so values[0] is the mark index for button box 1, as
     * onTouch() reads slots[i + 20]. slots has 32 entries, so more than 11 values throw
     * ArrayIndexOutOfBoundsException.
     */
    public static void setSlots(int[] values) {
        for (int i = 0; i < values.length; i++) {
            slots[i + 21] = values[i];
        }
    }

    /**
     * Keeps the caller's arrays, so later changes to them move the boxes. onTouch() loops to
     * hw.length and indexes the other three and slots[i + 20] with the same i, so the others must
     * be at least as long and hw at most 12 entries.
     */
    public static void setBoxes(int[] cx, int[] cy, int[] hw, int[] hh) {
        centersX = cx;
        centersY = cy;
        halfWidths = hw;
        halfHeights = hh;
    }

    /**
     * Half-open box: left and top edges hit, right and bottom do not, so a zero half-size never
     * hits.
     */
    private static boolean inRect(int px, int py, int x0, int y0, int x1, int y1) {
        return px >= x0 && py >= y0 && px < x1 && py < y1;
    }

    /**
     * Loads an asset through the context's AssetManager, sizing the array from available() and
     * filling it with one read. Returns null when opening or reading throws. An empty path throws
     * StringIndexOutOfBoundsException at the slash check, outside the try.
     */
    public static byte[] readAsset(String path) {
        byte[] result = null;
        java.io.InputStream stream = null;
        // Asset paths are relative, so one leading slash is removed.
        if (path.substring(0, 1).equals("/")) {
            path = path.substring(1);
        }
        try {
            stream = context.getAssets().open(path);
            result = new byte[stream.available()];
            stream.read(result);
            stream.close();
        } catch (Exception e) {
            closeQuietly(stream);
        }
        return result;
    }

    /**
     * Reads up to count bytes of the save file into bytes with one unchecked read, so a short or
     * failed read leaves the rest of bytes unchanged. ensureFile() gives a new file 1024 zero
     * bytes, so counts up to that are present.
     */
    public static void loadFromFile(byte[] bytes, int count) {
        try {
            inputStream = new java.io.FileInputStream(filePath);
            java.io.BufferedInputStream buffered = new java.io.BufferedInputStream(inputStream);
            buffered.read(bytes, 0, count);
            buffered.close();
            inputStream.close();
        } catch (java.io.IOException ignored) {
            closeQuietly(inputStream);
        }
        inputStream = null;
    }

    /**
     * Sets the shared filePath used by saveToFile() and loadFromFile(), so it must run first.
     * Returns true only when the file already existed. Bits 0 and 1 of statusFlags are cleared
     * first, so they tell of this file alone.
     */
    public static boolean checkFilePath(String name) {
        filePath = context.getFilesDir() + "/" + name;
        statusFlags &= complement(1 | 2);
        int result = ensureFile(filePath);
        // Bit 2 is set even when creation failed; it records only that a check ran.
        statusFlags |= 4;
        return (result & 1) != 0;
    }

    /**
     * Bitwise NOT: complement(1 | 2) is ~3, which clears bits 0 and 1 when ANDed.
     */
    public static int complement(int value) {
        return ~value;
    }

    /* Checks that the file exists, creating it with 1024 zero bytes if it does not. */
    private static int ensureFile(String path) {
        boolean exists = false;
        try {
            inputStream = new java.io.FileInputStream(path);
            inputStream.close();
            exists = true;
        } catch (java.io.FileNotFoundException ignored) {} catch (java.io.IOException ignored) {}
        if (inputStream == null) {
            exists = false;
        }
        if (inputStream != null && exists) {
            inputStream = null;
            statusFlags |= 1 | 2;
        } else {
            if (!exists) {
                boolean created = false;
                try {
                    outputStream = new java.io.FileOutputStream(path);
                    java.io.BufferedOutputStream buffered =
                            new java.io.BufferedOutputStream(outputStream);
                    // A new file gets 1024 zero bytes, so loadFromFile() can read that many from
                    // it.
                    byte[] zeros = new byte[0x400];
                    buffered.write(zeros, 0, zeros.length);
                    buffered.close();
                    outputStream.close();
                    created = true;
                } catch (java.io.FileNotFoundException ignored) {} catch (java.io.IOException ignored) {
                    closeQuietly(outputStream);
                }
                if (outputStream == null) {
                    created = false;
                }
                if (outputStream != null && created) {
                    outputStream = null;
                    statusFlags |= 2;
                    // Returns the whole flags word; checkFilePath() tests bit 0, and bit 1 tells
                    // the file exists now.
                    return statusFlags;
                }
            }
        }
        return statusFlags;
    }

    /**
     * Inverse of writeIntLE(): bytes 78 56 34 12 give 0x12345678; a last byte of 0x80 or above
     * gives a negative int.
     */
    public static int readIntLE(byte[] bytes, int offset) {
        return ((((((bytes[offset + 3] & 255) << 8) + (bytes[offset + 2] & 255)) << 8)
                + (bytes[offset + 1] & 255)) << 8) + (bytes[offset] & 255);
    }

    /**
     * Bytes 00 80 give 0x8000, which the cast turns into -32768; FF 7F give 32767.
     */
    public static short readShortLE(byte[] bytes, int offset) {
        return (short)((((short)(bytes[offset + 1] & 255) << 8) + (bytes[offset] & 255)));
    }

    /**
     * Tests the last point stored by onTouch(), after any rotation, against a fixed band of x
     * 0..479 and y 155..219.
     */
    public static boolean isTouchInRegion() {
        int x = touchX;
        int y = touchY;
        return x >= 0 && y >= 155 && x < 480 && y < 220;
    }

    /**
     * Reads only bit 0, the touch mark; bit 1 from markSlots() alone does not count as held.
     */
    private boolean isMarked(int slot) {
        return (marks[slot] & 1) != 0;
    }

    /**
     * Zeroes each entry that markSlots() flagged with bit 1, dropping its touch bit too; entries
     * with only the touch bit survive. A button index reached only through slots[21] and up is
     * flagged, and so cleared, only when its value equals one of slots[0..18].
     */
    public final void clearTransientMarks() {
        for (int i = 29; i >= 0; i--) {
            if ((marks[i] & 2) != 0) {
                marks[i] = 0;
            }
        }
    }

    /**
     * Each tracking index equals slots[k] as filled by setView(), including the # / * swap at k 10
     * and 11. This keeps counts, states and marks on the same index. Run it before
     * clearTransientMarks(), which also wipes bit 0.
     */
    public final void updateTransitions(long now) {
        // The tracking index is the constant key code while the mark is read through slots[k];
        // only indices 7 to 23 are updated here.
        updateTransition(now, KeyEvent.KEYCODE_0, isMarked(slots[0]));
        updateTransition(now, KeyEvent.KEYCODE_1, isMarked(slots[1]));
        updateTransition(now, KeyEvent.KEYCODE_2, isMarked(slots[2]));
        updateTransition(now, KeyEvent.KEYCODE_3, isMarked(slots[3]));
        updateTransition(now, KeyEvent.KEYCODE_4, isMarked(slots[4]));
        updateTransition(now, KeyEvent.KEYCODE_5, isMarked(slots[5]));
        updateTransition(now, KeyEvent.KEYCODE_6, isMarked(slots[6]));
        updateTransition(now, KeyEvent.KEYCODE_7, isMarked(slots[7]));
        updateTransition(now, KeyEvent.KEYCODE_8, isMarked(slots[8]));
        updateTransition(now, KeyEvent.KEYCODE_9, isMarked(slots[9]));
        updateTransition(now, KeyEvent.KEYCODE_POUND, isMarked(slots[10]));
        updateTransition(now, KeyEvent.KEYCODE_STAR, isMarked(slots[11]));
        updateTransition(now, KeyEvent.KEYCODE_DPAD_UP, isMarked(slots[12]));
        updateTransition(now, KeyEvent.KEYCODE_DPAD_DOWN, isMarked(slots[13]));
        updateTransition(now, KeyEvent.KEYCODE_DPAD_LEFT, isMarked(slots[14]));
        updateTransition(now, KeyEvent.KEYCODE_DPAD_RIGHT, isMarked(slots[15]));
        updateTransition(now, KeyEvent.KEYCODE_DPAD_CENTER, isMarked(slots[16]));
    }

    /**
     * Stores the context, zeroes all 30 tracking entries of this instance and installs the default
     * key map and a 240 by 320 view at the origin.
     */
    public final void init(Context ctx) {
        ready = false;
        context = ctx;

        int i = 0;
        while (true) {
            if (i >= 30) {
                break;
            }
            states[i] = 0;
            lastTimes[i] = 0;
            lastStates[i] = 0;
            counts[i] = 0;
            marks[i]  = 0;
            i++;
        }
        setView(0, 0, 240, 320);
        ready = true;
    }

    /**
     * True only on the first held update of a press whose lastState was cleared, which takes a
     * fresh init() or reset() or a release update more than 150 ms after the previous held update.
     */
    public final boolean isTapped(int index) {
        int count  = counts[index];
        int state0 = states[index];
        return count == 1 && state0 == 1;
    }

    /**
     * True at count 1 and then at each multiple of interval above interval: with interval 5,
     * counts 1, 10 and 15 return true and 5 does not. With interval 0, counts 0 and 1 return
     * without dividing, but count 2 or more throws ArithmeticException.
     */
    public final boolean hasRepeated(int index, int interval) {
        int count = counts[index];
        return count == 1 || (count > interval) && ((count % interval) == 0);
    }

    /**
     * Same zeroing as init(), but keeps context, view, slots and ready.
     */
    public final void reset() {
        for (int i = 29; i >= 0; i--) {
            states[i] = 0;
            lastTimes[i] = 0;
            lastStates[i] = 0;
            counts[i] = 0;
            marks[i] = 0;
        }
    }

    /**
     * Handles one touch point: tests the direction pad (box 0) when enabledMask bit 1 is set, then
     * each button box, ORing bit 0 into marks for every hit. Button boxes are tested even when the
     * pad is off, and overlapping boxes all hit.
     */
    public final void onTouch(int x, int y) {
        int cx = centersX[0];
        int cy = centersY[0];
        int hw = halfWidths[0];
        int hh = halfHeights[0];
        int x0 = cx - hw;
        int x1 = cx + hw;
        int y0 = cy - hh;
        int y1 = cy + hh;

        // With mode bit 0 or 2 the point is rotated: with viewHeight 320, (10, 50) becomes (50,
        // 310). The box bounds read above are not rotated.
        if ((mode & (1 | 4)) != 0) {
            touchX = y;
            touchY = viewHeight - x;
            x = touchX;
            y = touchY;
        } else {
            touchX = x;
            touchY = y;
        }
        // Only this call's hits are kept; earlier bits are dropped.
        hitMask = 0;

        if ((enabledMask & 0x2) != 0 && inRect(x, y, x0, y0, x1, y1)) {
            float[] normal = new float[2];
            float dx = x - cx;
            float dy = y - cy;
            // A touch exactly on the pad centre gives 1/0, infinity, so the normal is NaN and no
            // angle range below matches, setting no direction.
            float len = 1 / (float)Math.sqrt((dx * dx) + (dy * dy));
            normal[0] = dx * len;
            normal[1] = dy * len;

            // Angle between the normal and (0, -1), 0 to 180, converted from radians to degrees;
            // both magnitudes are 1. A negative x mirrors it to 180..360, so deg turns from (0,
            // -1) towards +x first.
            float deg = (float)((float)Math.acos(
                       (double)((normal[0] * 0.0F) + (normal[1] * -1)) / magnitude(0.0F, -1.0F)
                     * magnitude(normal[0], normal[1]))
                     * 57.2958);
            if (((normal[0] - 0.0F)) < 0.0F) {
                deg = 360.0F - deg;
            }
            // Sectors: up below 45 or from 305 (100 degrees wide), right 45..135, down 135..215,
            // left 215..305. Example: centre (60, 260), touch (80, 262): dx 20, dy 2,
            // acos(-0.0995) is about 95.7, so bit 0x8 marks slots[15], the right key under the
            // default map.
            if (deg < 45.0F || deg >= 305.0F) {
                hitMask |= 0x1;
            } else if (deg >= 45.0F && deg < 135.0F) {
                hitMask |= 0x8;
            } else if (deg >= 135.0F && deg < 215.0F) {
                hitMask |= 0x2;
            } else {
                if (deg >= 215.0F && deg < 305.0F) {
                    hitMask |= 0x4;
                }
            }

            if ((hitMask & 0x8) != 0) {
                addMark(slots[15], (byte)1);
            }
            if ((hitMask & 0x4) != 0) {
                addMark(slots[14], (byte)1);
            }
            if ((hitMask & 0x1) != 0) {
                addMark(slots[12], (byte)1);
            }
            if ((hitMask & 0x2) != 0) {
                addMark(slots[13], (byte)1);
            }
        }

        // Button box i marks slots[i + 20] and sets bit 0x10 << (i - 1): box 1 gives 0x10, box 9
        // gives 0x1000. With the initial all-zero boxes nothing hits, since a zero half-width
        // makes the box empty.
        for (int i = 1; i < halfWidths.length; i++) {
            cx = centersX[i];
            cy = centersY[i];
            hw = halfWidths[i];
            hh = halfHeights[i];
            x0 = cx - hw;
            x1 = cx + hw;
            y0 = cy - hh;
            y1 = cy + hh;
            if (inRect(x, y, x0, y0, x1, y1)) {
                addMark(slots[i + 20], (byte)1);
                hitMask |= 0x10 << (i - 1);
            }
        }
    }

    /**
     * True at count 1 and at every even count after it: 1, 2, 4 and 6 return true, while 0, 3 and
     * 5 do not.
     */
    public final boolean isHeld(int index) {
        int count = counts[index];
        return count == 1 || (count > 1) && ((count & 1) == 0);
    }

    /**
     * Nonzero state of the 0 key's tracking index, which setView() maps from slots[0].
     */
    public final boolean isSelected() {
        return states[KeyEvent.KEYCODE_0] != 0;
    }

    /**
     * Flags bit 1 on each index that slots[0..18] maps to, so clearTransientMarks() wipes it, then
     * clears hitMask. slots[17] and slots[18] repeat the centre and 3 entries by default, so those
     * are flagged twice with no extra effect.
     */
    public final void markSlots() {
        addMark(slots[0], (byte)0x2);
        addMark(slots[1], (byte)0x2);
        addMark(slots[2], (byte)0x2);
        addMark(slots[3], (byte)0x2);
        addMark(slots[4], (byte)0x2);
        addMark(slots[5], (byte)0x2);
        addMark(slots[6], (byte)0x2);
        addMark(slots[7], (byte)0x2);
        addMark(slots[8], (byte)0x2);
        addMark(slots[9], (byte)0x2);
        addMark(slots[10], (byte)0x2);
        addMark(slots[11], (byte)0x2);
        addMark(slots[12], (byte)0x2);
        addMark(slots[13], (byte)0x2);
        addMark(slots[14], (byte)0x2);
        addMark(slots[15], (byte)0x2);
        addMark(slots[16], (byte)0x2);
        addMark(slots[17], (byte)0x2);
        addMark(slots[18], (byte)0x2);
        hitMask = 0;
    }
}
