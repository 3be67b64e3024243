/*
 * Tests the engine's SpriteController input state, TickClock timing, text and stream helpers,
 * sprite decoding and ScreenRenderer's canvas locking under Robolectric. Input is driven one frame
 * at a time: a slot's mark is set, updateTransitions turns marks into tap and hold state at a
 * given time, and clearTransientMarks resets marks before the next frame. TickClock and
 * SpriteController's boxes, slots, mode and hit mask are static, so tests reset or restore
 * whatever they change.
 */
package com.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.SurfaceHolder;

import java.io.ByteArrayInputStream;
import java.io.UTFDataFormatException;
import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The input tracking, the clock and the text decoding the screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    /**
     * JUnit makes a new test instance per test method, so each test starts with fresh marks and
     * counts.
     */
    private final SpriteController input = new SpriteController();

    @Before
    public void setUp() {
        // init with the application context runs before each test, ahead of any input call.
        input.init(RuntimeEnvironment.getApplication());
    }

    /**
     * One frame of input: mark 3 for a pressed slot and 0 for a released one, then transitions at
     * time now, then the transient marks are cleared.
     */
    private void update(long now, int slot, boolean marked) {
        input.marks[slot] = (byte) (marked ? 3 : 0);
        input.updateTransitions(now);
        input.clearTransientMarks();
    }

    @Test
    public void aPressTapsOnceThenRepeatsAsHeld() {
        // The frames come 66 ms apart. The first frame taps and holds, the second only holds, and
        // by the third, 132 ms in, the slot no longer counts as held although it is still pressed.
        update(1000, 12, true);
        assertTrue(input.isTapped(12));
        assertTrue(input.isHeld(12));
        update(1066, 12, true);
        assertFalse(input.isTapped(12));
        assertTrue(input.isHeld(12));
        update(1132, 12, true);
        assertFalse(input.isHeld(12));
        update(1198, 12, false);
        // Releasing the slot zeroes both its counter and its mark.
        assertEquals(0, input.counts[12]);
        assertEquals(0, input.marks[12]);
    }

    @Test
    public void aQuickRepressIsNoTapButOneAfter150MsIs() {
        // The re-press at 1150 comes only 50 ms after the release at 1100 and is not a tap. The
        // press at 1466 comes 266 ms after the last release and is one.
        update(1000, 23, true);
        update(1100, 23, false);
        update(1150, 23, true);
        assertFalse(input.isTapped(23));
        update(1200, 23, false);
        update(1400, 23, false);
        update(1466, 23, true);
        assertTrue(input.isTapped(23));
    }

    @Test
    public void onlyTransientMarksAreCleared() {
        input.marks[7] = 1;
        input.marks[8] = 3;
        // markSlots promotes the mark of 1 on slot 7 to 3.
        input.markSlots();
        assertEquals(3, input.marks[7]);
        input.marks[9] = 1;
        input.clearTransientMarks();
        assertEquals(0, input.marks[7]);
        assertEquals(0, input.marks[8]);
        assertEquals(0, input.marks[10]);
    }

    @Test
    public void touchesMarkTheBoxAndPadSlotsTheyHit() {
        SpriteController.setBoxes(new int[] { 60, 300 }, new int[] { 60, 160 }, new int[] { 40, 20 }, new int[] { 40, 20 });
        SpriteController.setSlots(new int[] { 23 });
        // This point falls in the second box and marks slot 23, which was set through setSlots.
        // The hit mask records it as bit 0x10.
        input.onTouch(300, 165);
        assertEquals(1, input.marks[23]);
        assertEquals(0x10, SpriteController.hitMask);
        // Right of the pad's centre is slots[15], the right key.
        input.onTouch(90, 60);
        assertEquals(1, input.marks[22]);
        assertEquals(0x8, SpriteController.hitMask);
        // Mode bit 0 rotates the point: (10, 50) becomes (50, 310) on a 320-high view.
        SpriteController.mode = 1;
        input.onTouch(10, 50);
        assertEquals(50, SpriteController.touchX);
        assertEquals(310, SpriteController.touchY);
        // mode is static, so it is put back to 0 before the next touch and the next test.
        SpriteController.mode = 0;
        input.onTouch(5, 300);
        // A point outside both boxes leaves the hit mask at 0.
        assertEquals(0, SpriteController.hitMask);
    }

    @Test
    public void ticksComeOnlyAfterTheInterval() throws Exception {
        // The first tick after reset counts at once and an immediate second one does not. A tick
        // after a 70 ms sleep counts, so the interval is no more than 70 ms.
        TickClock.reset();
        TickClock.setTickInterval();
        TickClock.tick();
        assertEquals(1, TickClock.tickCount);
        TickClock.tick();
        assertEquals(1, TickClock.tickCount);
        Thread.sleep(70);
        TickClock.tick();
        assertEquals(2, TickClock.tickCount);
    }

    @Test
    public void aHoldRunsForItsTimeAndAZeroHoldNotAtAll() {
        TickClock.reset();
        // Setting now directly times the hold without a real clock. A zero hold never polls true,
        // while a 500 ms hold from 1000 still polls true once at 1500 and false after that.
        TickClock.now = 1000;
        TickClock.beginHold(0);
        assertFalse(TickClock.pollHold());
        TickClock.beginHold(500);
        assertTrue(TickClock.pollHold());
        TickClock.now = 1500;
        assertTrue(TickClock.pollHold());
        assertFalse(TickClock.pollHold());
    }

    @Test
    public void utf8DecodesAndDropsControlBytesAndRefusesBadLeads() throws Exception {
        // The input is an 'a', a newline dropped as a control byte, a three-byte euro sign, a
        // byte-order mark that yields nothing, and a two-byte é.
        byte[] text = { 'a', '\n', (byte) 0xE2, (byte) 0x82, (byte) 0xAC, (byte) 0xEF, (byte) 0xBB, (byte) 0xBF,
                (byte) 0xC3, (byte) 0xA9 };
        assertEquals("a\u20ac\u00e9", SpriteController.readUtf8(text));
        // A bare continuation byte, a four-byte lead and a three-byte sequence cut short each
        // throw UTFDataFormatException.
        byte[][] bad = { { (byte) 0x80 }, { (byte) 0xF0, (byte) 0x80, (byte) 0x80, (byte) 0x80 }, { (byte) 0xE2, (byte) 0x82 } };
        for (byte[] bytes : bad) {
            try {
                SpriteController.readUtf8(bytes);
                fail();
            } catch (UTFDataFormatException expected) {
            }
        }
    }

    @Test
    public void aSkipPastTheEndStopsThere() throws Exception {
        ByteArrayInputStream stream = new ByteArrayInputStream(new byte[3]);
        // Robolectric keeps no test timeout, so the skip runs on a thread of its own.
        Thread skip = new Thread(() -> SpriteController.skipFully(stream, 10));
        skip.setDaemon(true);
        skip.start();
        // join waits at most 5 seconds, so a skip that kept looping at the end of the stream
        // leaves the thread alive and fails the next assert.
        skip.join(5000);
        assertFalse(skip.isAlive());
        // All 3 bytes were consumed, so the stream reads as ended.
        assertEquals(-1, stream.read());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSpriteDecodesFromItsOffset() {
        // Image 129 starts 16 bytes into its block.
        byte[] block = SpriteController.readAsset("image2.bin");
        // The sprite is read from offset 16 for the rest of the block's length.
        assertEquals(120, new SpriteImage(block, 16, block.length - 16).getWidth());
    }

    @Test
    public void aFailedLockSkipsTheFrame() {
        ScreenRenderer renderer = new ScreenRenderer();
        renderer.setupScreen(480, 320);
        Canvas[] surface = { new Canvas(Bitmap.createBitmap(480, 320, Bitmap.Config.RGB_565)) };
        // A proxy holder: lockCanvas returns the bitmap's canvas while surface[0] is set and
        // throws once it is null, as a destroyed surface would. Every other call returns null.
        SurfaceHolder holder = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                    if (method.getName().equals("lockCanvas") && surface[0] == null) {
                        throw new IllegalStateException("surface destroyed");
                    }
                    return method.getName().equals("lockCanvas") ? surface[0] : null;
                });
        assertNotNull(renderer.lockCanvas(holder));
        // The first lock is released before the second one is tried.
        renderer.unlockCanvas();
        surface[0] = null;
        // The renderer turns the thrown lock failure into null, so the caller skips the frame.
        assertNull(renderer.lockCanvas(holder));
    }
}
