package net.renvifen.hamiapps.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.renvifen.hamiapps.sdk.exception.ConfigException;
import net.renvifen.hamiapps.sdk.exception.ParseFailureException;
import net.renvifen.hamiapps.sdk.exception.ServiceException;
import net.renvifen.hamiapps.sdk.exception.ValidationException;
import net.renvifen.hamiapps.sdk.license.LicenseUtility;

/**
 * Opens the activity a() names only when the manager app is genuine and current and holds a valid
 * license for this package. Otherwise it shows the dialog LicenseUtility has for the failure.
 */
public abstract class ForwardActivity extends Activity {

	public abstract Class a();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			LicenseUtility.checkValidAM(this);
			LicenseUtility.checkValidLicense(this);
			LicenseUtility.feedbackAppLaunch(this);
			startActivity(new Intent(this, a()));
			finish();
		} catch (ValidationException e) {
			LicenseUtility.createAMNotFoundDialog(this);
		} catch (ParseFailureException e) {
			LicenseUtility.createAMUpgradeDialog(this);
		} catch (ServiceException e) {
			LicenseUtility.createRemoteCheckDialog(this);
		} catch (ConfigException e) {
			LicenseUtility.createNoIMEIDialog(this);
		} catch (Exception e) {
			LicenseUtility.createSoftwareErrorDialog(this);
		}
	}
}
