/*
 * Checked exception with no fields and only the implicit no-argument constructor.
 */
package net.renvifen.hamiapps.sdk.exception;

public final class ValidationException extends Exception {}
