/*
 * Click handler for the exit button of the no-IMEI dialog; it finishes the activity it was built
 * with.
 */
package net.renvifen.hamiapps.sdk.license;

import android.app.Activity;
import android.content.DialogInterface;

final class NoImeiExitListener implements DialogInterface.OnClickListener {
	
	private final Activity activity;
	
	NoImeiExitListener(Activity activity) {
		this.activity = activity;
	}
	
	public final void onClick(DialogInterface dialogInterface, int which) {
		this.activity.finish();
	}
	
}
