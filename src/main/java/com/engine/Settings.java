/*
 * Holds one shared integer that any class can read or change.
 */
package com.engine;

public final class Settings {

    public static int value;
}
