/*
 * Click handler that opens a download page for the AM_PACKAGE app in whatever handles ACTION_VIEW,
 * then finishes the activity. The page address is GET_HAM_URL plus a query built from device
 * details.
 */
package net.renvifen.hamiapps.sdk.license;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

final class DownloadAMListener implements DialogInterface.OnClickListener {
	
	private final Activity activity;
	
	DownloadAMListener(Activity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialogInterface, int which) {
		// The query sends a fixed versionCode of 0 and gives the resolution as long side x short
		// side, so a 480x800 screen yields "800x480" in either orientation. The model name is
		// URL-encoded because it may contain spaces.
		Uri uri = Uri.parse(LicenseUtility.GET_HAM_URL + "apiLevel="
				+ PlatformUtility.getSDKVersion() + "&versionCode=" + 0 + "&resolution="
				+ PlatformUtility.getDisplayHeight(this.activity)
				+ "x" + PlatformUtility.getDisplayWidth(this.activity) + "&modelName="
				+ URLEncoder.encode(PlatformUtility.getDeviceModel()));
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		this.activity.startActivity(intent);
		this.activity.finish();
	}
	
}
