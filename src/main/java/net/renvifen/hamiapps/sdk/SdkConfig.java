package net.renvifen.hamiapps.sdk;

/**
 * Logging switches of the SDK's license classes.
 */
public final class SdkConfig {
    public static final boolean LOG_DEBUG = false;
    public static final boolean LOG_ERROR = true;
}
