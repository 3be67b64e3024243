/*
 * License error that only forwards an optional detail message to LicenseException.
 */
package net.peltarel.android.license.sdk;

final class LicenseCheckException extends LicenseException {
    LicenseCheckException() {
    }

    LicenseCheckException(String detailMessage) {
        super(detailMessage);
    }
}
