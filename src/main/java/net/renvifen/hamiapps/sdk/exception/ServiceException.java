/*
 * Checked exception holding no fields, created only through its implicit constructor.
 */
package net.renvifen.hamiapps.sdk.exception;

public final class ServiceException extends Exception {}
