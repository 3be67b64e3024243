/*
 * Reports device details used in DownloadAMListener's query: API level string, model name and
 * display size. The SDK string and model are read from Build once, at class load. The two size
 * methods normalize for orientation, so height is always the longer side and width the shorter.
 */
package net.renvifen.hamiapps.sdk.license;

import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

public final class PlatformUtility {
	
	private static final String TAG = "PlatformUtility";
	private static final String SDK_VERSION = Build.VERSION.SDK;
	private static final String DEVICE_MODEL = Build.MODEL;
	
	// Returns the longer side of the display, regardless of orientation.
	public static int getDisplayHeight(Context context) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "getDisplayHeight()");
		}
		Display display = ((WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		// For a 480x800 screen in landscape, getWidth is 800 and getHeight 480; they are swapped,
		// so 800 is returned.
		int shortLength = display.getWidth();
		int longLength = display.getHeight();
		if (longLength < shortLength) {
			int temp = shortLength;
			shortLength = longLength;
			longLength = temp;
		}
		return longLength;
	}
	
	public static String getDeviceModel() {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "getDeviceModel()");
		}
		return DEVICE_MODEL;
	}
	
	// Returns the shorter side of the display, regardless of orientation.
	public static int getDisplayWidth(Context context) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "getDisplayWidth()");
		}
		Display display = ((WindowManager) context.getSystemService(
				Context.WINDOW_SERVICE)).getDefaultDisplay();
		// With the same landscape 800x480 reading the values are swapped, so 480 is returned,
		// matching the portrait value.
		int shortLength = display.getWidth();
		int longLength = display.getHeight();
		if (shortLength > longLength) {
			int temp = shortLength;
			shortLength = longLength;
			longLength = temp;
		}
		return shortLength;
	}
	
	/**
	 * Build.VERSION.SDK holds the API level as a string, e.g. "8", and is sent as-is as apiLevel.
	 */
	public static String getSDKVersion() {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "getSDKVersion()");
		}
		return SDK_VERSION;
	}
	
}
