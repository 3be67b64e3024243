/*
 * Runs dialog requests for VerifyLicense: a message whose what is 1 shows statusText and
 * statusDetail in a message dialog, and every message is then passed to the base Handler.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.os.Handler;
import android.os.Message;

final class LicenseHandler extends Handler {
    final VerifyLicense license;

    LicenseHandler(VerifyLicense license) {
        // The no-argument Handler constructor binds to the Looper of the thread that creates it.
        super();
        this.license = license;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch(msg.what) {
            case 1:
                license.showMessageDialog(license.statusText, license.statusDetail);
                break;
        }

        super.handleMessage(msg);
    }
}
