/*
 * Dialog button listener that calls finish() on the VerifyLicense it was built with, for whichever
 * button is clicked.
 */
package com.dalrevan.FairyTaleGEM_Lite;

import android.content.DialogInterface;

final class ExitOnClickListener implements DialogInterface.OnClickListener {
    final VerifyLicense license;

    ExitOnClickListener(VerifyLicense license) {
        this.license = license;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        this.license.finish();
    }
}
