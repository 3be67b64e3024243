/*
 * Click handler that starts the AM_PACKAGE update activity through
 * LicenseUtility.startUpdateAMActivity, then finishes its activity, even if that start failed and
 * showed a not-found dialog.
 */
package net.renvifen.hamiapps.sdk.license;

import android.app.Activity;
import android.content.DialogInterface;

final class AMUpgradeListener implements DialogInterface.OnClickListener {
	
	private final Activity activity;
	
	AMUpgradeListener(Activity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialogInterface, int which) {
		LicenseUtility.startUpdateAMActivity(this.activity);
		this.activity.finish();
	}
	
}
