/*
 * Declares a checked exception with only the implicit no-argument constructor.
 */
package net.renvifen.hamiapps.sdk.exception;

public final class ConfigException extends Exception {}
