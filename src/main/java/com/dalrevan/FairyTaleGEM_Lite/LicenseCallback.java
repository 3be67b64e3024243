/*
 * Passes three outcomes to VerifyLicense. a() stores "OK" and starts the game; b() stores "NOT
 * ALLOW"; a(error) stores "ERROR:" followed by the error. The last two show the stored text in the
 * error dialog. Each does nothing once the license is finishing, and otherwise sets busy and
 * dismisses progressDialog first.
 */
package com.dalrevan.FairyTaleGEM_Lite;

final class LicenseCallback implements com.a.a.a.m {
    final VerifyLicense license;

    LicenseCallback(VerifyLicense license) {
        this.license = license;
    }

    @Override
    public final void a() {
        if(!this.license.isFinishing()) {
            this.license.busy = true;
            this.license.errorMessage = "OK";
            this.license.progressDialog.dismiss();
            this.license.startGame();
        }
    }

    @Override
    public final void b() {
        if(!this.license.isFinishing()) {
            this.license.errorMessage = "NOT ALLOW";
            this.license.busy = true;
            this.license.progressDialog.dismiss();
            this.license.showErrorDialog(this.license.errorMessage);
        }
    }

    @Override
    public final void a(com.a.a.a.n error) {
        if(!this.license.isFinishing()) {
            license.errorMessage = "ERROR:" + error;
            license.busy = true;
            license.progressDialog.dismiss();
            license.showErrorDialog(license.errorMessage);
        }
    }
}
