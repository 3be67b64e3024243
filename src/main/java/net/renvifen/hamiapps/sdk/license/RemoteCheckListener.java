/*
 * Continue handler of the remote-check dialog; it starts the license activity through
 * LicenseUtility.startAMLicenseActivity and, unlike the exit handlers, does not finish the
 * activity.
 */
package net.renvifen.hamiapps.sdk.license;

import android.app.Activity;
import android.content.DialogInterface;

final class RemoteCheckListener implements DialogInterface.OnClickListener {
	
	private final Activity activity;
	
	RemoteCheckListener(Activity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialogInterface, int which) {
		LicenseUtility.startAMLicenseActivity(this.activity);
	}
	
}
