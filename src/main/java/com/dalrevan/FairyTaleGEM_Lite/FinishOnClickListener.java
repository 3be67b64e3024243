/*
 * Dialog button listener that calls finish() on its VerifyLicense, ignoring which button was
 * clicked.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.content.DialogInterface;

final class FinishOnClickListener implements DialogInterface.OnClickListener {
    final VerifyLicense license;

    FinishOnClickListener(VerifyLicense license) {
        this.license = license;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.license.finish();
    }
}
