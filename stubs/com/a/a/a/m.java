package com.a.a.a;

/**
 * Stand-in for the licence-server library's callback: a() allows, b() refuses, a(n) reports an
 * error.
 */
public interface m {
    void a();

    void b();

    void a(n error);
}
