/*
 * Cancel handler that buildAlertDialog attaches to every dialog it builds, so cancelling a dialog
 * finishes the activity just as the exit buttons do; it logs only when Config.DEBUG_LOG is set.
 */
package net.renvifen.hamiapps.sdk.license;

import android.app.Activity;
import android.content.DialogInterface;

final class FinishOnCancelListener implements DialogInterface.OnCancelListener {
	
	private final Activity activity;
	
	FinishOnCancelListener(Activity activity) {
		this.activity = activity;
	}
	
	public final void onCancel(DialogInterface dialogInterface) {
		if (Config.DEBUG_LOG) {
			Log2.debug(LicenseUtility.TAG, "onCancel()");
		}
		this.activity.finish();
	}
	
}
