/*
 * Keeps a static frame clock and one countdown. tick() samples the wall clock into now and counts
 * a tick whenever more than interval ms passed since the last one. beginHold() and pollHold()
 * measure the countdown only in those sampled now values, so tick() must run between polls for
 * time to advance. reset() returns every field to its start value.
 */
package com.engine;

public final class TickClock {

    public static boolean ticked = false;

    static boolean active = false;

    public static long now      = 0L;

    public static long lastTick = 0L;

    /**
     * Default 1 ms, so ticks need 2 ms; setTickInterval() raises it to 62, making ticks at least
     * 63 ms apart.
     */
    static long interval = 1L;

    static long holdMillis  = 0L;

    static long holdStart   = 0L;

    static long holdElapsed = 0L;

    public static int tickCount = 0;

    public static void reset() {
        ticked = false;
        active = false;
        TickClock.now           = 0L;
        TickClock.lastTick      = 0L;
        interval   = 1L;
        holdMillis = 0L;
        holdStart   = 0L;
        holdElapsed = 0L;
        TickClock.tickCount = 0;
    }

    /**
     * Starts a countdown of n ms from the last sampled now; n of 0 leaves it inactive, so the next
     * pollHold() returns false.
     */
    public static void beginHold(int n) {
        if (n == 0) {
            active = false;
            holdElapsed = holdStart = TickClock.now;
            TickClock.holdMillis = n;
        }
        else {
            active = true;
            holdElapsed = holdStart = TickClock.now;
            TickClock.holdMillis = n;
        }
    }

    public static void setTickInterval() {
        interval = 62L;
    }

    public static void tick() {
        TickClock.now = System.currentTimeMillis();
        if (TickClock.now - TickClock.lastTick > interval) {
            TickClock.tickCount++;
            TickClock.lastTick = TickClock.now;
            ticked = true;
        }
    }

    /**
     * True while the countdown runs. Elapsed time uses the now stored at the previous poll, so
     * expiry shows one poll late: beginHold(100) at 1000, polls at 1050 and 1120 return true, and
     * at 1180 (120 elapsed) it returns false and clears.
     */
    public static boolean pollHold() {
        long elapsed;
        if (TickClock.holdMillis == 0L) {
            active   = false;
            return false;
        }
        if (!active) {
            TickClock.holdMillis = 0L;
            return false;
        }
        elapsed = TickClock.holdElapsed - TickClock.holdStart;
        if (elapsed >= TickClock.holdMillis /* timer expired */) {
            active   = false;
            TickClock.holdMillis = 0L;
            TickClock.holdStart   = 0L;
            TickClock.holdElapsed = 0L;
            return false;
        }
        TickClock.holdElapsed = TickClock.now;
        return true;
    }

    public static long getNow() {
        return TickClock.now;
    }
}
