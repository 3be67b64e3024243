package com.a.a.a;

import android.content.Context;

/**
 * Stand-in for the licence-server library's policy, which is not rebuilt here.
 */
public final class v {
    public v(Context context, a_2 obfuscator) {
    }
}
