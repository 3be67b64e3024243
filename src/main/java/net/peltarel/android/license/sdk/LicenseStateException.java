/*
 * A LicenseException subtype that computeLicenseStatus turns into status 1.
 */
package net.peltarel.android.license.sdk;

final class LicenseStateException extends LicenseException
{
}
