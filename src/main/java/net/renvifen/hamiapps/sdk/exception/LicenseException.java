/*
 * Checked exception with no fields and only the implicit default constructor.
 */
package net.renvifen.hamiapps.sdk.exception;

public final class LicenseException extends Exception {}
