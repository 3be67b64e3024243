package com.engine;

public final class Settings2 {

    /**
     * A single static int, shared by every caller in the process.
     */
    public static int value;
}
