/*
 * Checked exception with no state and only the implicit no-argument constructor.
 */
package net.renvifen.hamiapps.sdk.exception;

public final class ParseFailureException extends Exception {}
