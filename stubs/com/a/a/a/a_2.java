package com.a.a.a;

/**
 * Stand-in for the licence-server library's obfuscator, which is not rebuilt here.
 */
public final class a_2 {
    public a_2(byte[] salt, String packageName, String deviceId) {
    }
}
