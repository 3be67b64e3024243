package net.renvifen.hamiapps.sdk.license;

/**
 * Logging switches, the SDK version sent to the manager app, and the oldest manager version the
 * SDK works with.
 */
final class Config {
	static final boolean DEBUG_LOG = false;
	static final boolean ERROR_LOG = true;
	static final String SDK_VERSION = "1";
	static final int MIN_VERSION_CODE = 10;
}
