/*
 * Abstract checked exception for license errors, with an optional detail message.
 */
package net.peltarel.android.license.sdk;

abstract class LicenseException extends Exception {
    LicenseException() {
    }

    LicenseException(String detailMessage) {
        super(detailMessage);
    }
}
