package com.a.a.a;

import android.content.Context;

/**
 * Stand-in for the licence-server library's checker. There is no licence server here, so every
 * check is refused: a(m) answers m.b().
 */
public final class i {
    public i(Context context, v policy, String publicKey) {
    }

    public void a(m callback) {
        callback.b();
    }
}
