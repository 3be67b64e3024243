/*
 * Checked exception that can be created with or without a detail message.
 */
package net.renvifen.hamiapps.sdk.exception;

public final class SdkException extends Exception {
    public SdkException() {
        super();
    }
    public SdkException(String msg) {
        super(msg);
    }
}
