package com.a.a.a;

/**
 * Stand-in for the licence-server library's error code, which is not rebuilt here.
 */
public final class n {
}
