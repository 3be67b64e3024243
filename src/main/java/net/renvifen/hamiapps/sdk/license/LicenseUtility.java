/*
 * Checks that the AM_PACKAGE app is installed, signed with the expected certificate and recent
 * enough, then reads signed licenses for the calling app from that app's content provider. It
 * checks each license's DSA signature against the static publicKey and keeps only licenses that
 * pass. checkValidLicense runs getLicenseInfo and queryLicenses, which also records the provider's
 * IMEI in lastImei, then verifyLicense matches the licenses against package name and that IMEI. It
 * also launches the AM_PACKAGE license and update activities, sends it a launch broadcast, and
 * shows alert dialogs whose listeners either finish the activity or call back into these methods.
 */
package net.renvifen.hamiapps.sdk.license;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.ResourceBundle;

import net.renvifen.hamiapps.sdk.exception.ConfigException;
import net.renvifen.hamiapps.sdk.exception.ParseFailureException;
import net.renvifen.hamiapps.sdk.exception.ServiceException;
import net.renvifen.hamiapps.sdk.exception.ValidationException;

public class LicenseUtility {
	
	final static String TAG = "LicenseUtility";
	
	// DSA public key (X.509 encoded, hex) used to verify license signatures.
	private static final String PUBLIC_KEY_HEX
			= "308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a03818500028181009c4525a127a3e835f32efa8602703761fea62810f64f142002bdf912e66b2ef552ff8b224429bf88feb0766915ec088757a9f481f51cf8e922fe9f809bf73d28ce1915a43d32318ceacb98d8f85105175ef82a2af0223761fc3ea3eb1669dd88f80f36ef1686fd8f1116880cf96aee57723b7c0705561135585de134c4e48f08";
	
	// Expected signing certificate of the app manager package, as returned by toCharsString().
	private static String AM_CERT_HEX
			= "308205a830820390a00302010202044b95f6e2300d06092a864886f70d0101050500308194310b3009060355040613025457310f300d0603550408130654616977616e310f300d0603550407130654616970656931233021060355040a131a4368756e676877612054656c65636f6d20436f2e2c204c74642e31273025060355040b131e54656c65636f6d6d756e69636174696f6e204c61626f7261746f72696573311530130603550403130c5473756e676c696e204873753020170d3130303330393037323130365a180f32303932303432373037323130365a308194310b3009060355040613025457310f300d0603550408130654616977616e310f300d0603550407130654616970656931233021060355040a131a4368756e676877612054656c65636f6d20436f2e2c204c74642e31273025060355040b131e54656c65636f6d6d756e69636174696f6e204c61626f7261746f72696573311530130603550403130c5473756e676c696e2048737530820222300d06092a864886f70d01010105000382020f003082020a0282020100bbd0aea9dbb2c813bca3770a8279c03c7128ebff1636d84dfa74fa689c8af35e08cbe8b74919b6728a70102de3f8a270068a23d34d6b800a5abbf76a4e4c35092f6c161c8f9389061f6ca6ee9b009c7f7d3d7f6935808e3dc4c9f5cbf4d315a557729f28a789e14d6b33e4a86d7f7c691ba323d0b7d2526fa7545bfa65ec5063bfd362cb21f83998ca318d38957cff42ff1f1a4a3fb10089fec75de26f31c3f5323c064f279869966dbeb3e81fff01d30ee6ee58a5685bf6c10789f766d95ce5fe6cea72ab173c31ff57170039d6bdee485688d259c2cf6079943ed35e57e2301527965503245af465f2f2f3885c5842d20b46619d80c802a1c64a85a1726273e422bee593a58302ed606ea0fdb82d60840241595e0215306dbd37dee2a875b13fd4d8a7d9cd969896e6d85a045da64d9684bc4363a81317a2c38fe00216f11d758b0ac7c3dbf37d08ad0ba933e5471b1818c6fbc2740570b63d32c47e5702942bf8eddafe4ca3bc2256762aa4af9bd89e8293c519fc6ddec054e05121f2aab7eb03e1bfe60e4e7e25d2d9406dfe5505eb918b257cc4efeed74a8be6b00f37fb0a1e58bbd64866be85614a5b602871c02e61f8c10bfe8b05b8274b102e94f7ffdb7558966666fe727eaecf0d1ae4995d911e0c9f5ec62dcbd8b93ab7966a60917580cb18e9a24d50e64ce5e2e4c7f708d7e2a7c065a4e0515dd9e60c2043fcb70203010001300d06092a864886f70d010105050003820201009ef9a3f9a1fe45225075c08e4f1b237657f900b7a9a17daa91174935bcd1fe4230441a5731d484196e9a778e7e1f3a0561d648bf73c1ae009ed1e025ecca0d2f5c1cfbeaf08c35341f65d6e33e69d376bcb5c3bf0e5bd6ebaec9cb150eec72e67d118ab7612d43fbfd87df085b7773883efe55fbf659d39f3fe7c08f6af4a9aac9a93e43fdbcc021cb43f8d8716ced48ae8212ec53f96a064c0c5ea7b4ec7d38e9f4044bfec7f482814d5779afb93346ef009f66b1a14f7b6d1871b3943cea86fe1c20ececd48289063f75ea04e552fe5d479a945d616f54499f968a07c2c9df6a0e5783a462306b1a5a032689a44d1e9a0175bf74e7062fb941e19e4be9e283cbea1d4ea8746ae9b4901b9a6858b94f0272e74883165532ca7f35d1bfbec5ea49cc18235187bc0299932a007bba80b592e9a5fb36f3416a13f5be92ca76385ae7f97e5822aa4628e14e4fb5c9586d7437998269d6f0450d453d913b20ae09547f1467543cf582a4038294392651b83a74af1e284795c36aaa0d3187ee6250fdef53dd9a0b3e1cf5330d506eb95c63eda79f3ef8c4795eb4a0d89aba1f70322d62bb4ae8a98feb81dcfe86db826210eb0b941c50cbb7e3ba76c42cd79020fbf3ae1f03fabfef56f79e987a21b6daf1fc852dde1e8fb5dc43932b1554d0ee31c72b728974e026e5f06854b1a4b83472dc00fa3264307c44ba1d0e01e6fa92c5a8";
	
	/**
	 * Ends in '?' so DownloadAMListener can append its query parameters directly.
	 */
	static final String GET_HAM_URL = "http://store.example/buy/GetManager?";
	
	/**
	 * Target package for every explicit intent and for the certificate lookup in checkValidAM.
	 */
	private static final String AM_PACKAGE
			= "net.renvifen.hamiapps.am";
	
	private static final String LICENSE_ACTIVITY
			= AM_PACKAGE + ".license.LicenseActivity";
	
	private static final String UPDATE_ACTIVITY
			= AM_PACKAGE + ".update.UpdateAMActivity";
	
	private static final String USAGE_RECEIVER
			= AM_PACKAGE + ".usage.UsageReceiver";
	
	private static final String ACTION_APP_LAUNCH
			= "net.renvifen.hamiapps.am.action.APP_LAUNCH";
	
	private static final String ACTION_CHECK_LICENSE
			= "net.renvifen.hamiapps.am.action.CHECK_LICENSE";
	
	private static final String ACTION_UPDATE_AM
			= "net.renvifen.hamiapps.am.action.UPDATE_AM";
	
	/**
	 * Extra keys read by the AM_PACKAGE components; the license type extra carries the same 0 that
	 * checkValidLicense passes to getLicenseInfo.
	 */
	private static final String EXTRA_PACKAGE_NAME
			= "PACKAGE_NAME";
	
	private static final String EXTRA_SDK_VERSION
			= "SDK_VERSION";
	
	private static final String EXTRA_LICENSE_TYPE
			= "LICENSE_TYPE";
	
	private static final Uri DEVICE_URI
			= Uri.parse("content://net.renvifen.hamiapps.am.provider.device/" + Config.SDK_VERSION + "/data_network");
	
	private static final String IMEI_COLUMN
			= "IMEI";
	
	private static final String DATA_NETWORK_COLUMN
			= "dataNetwork";
	
	/**
	 * Base URI that getLicenseInfo extends with "/<package>/<licenseType>"; it includes
	 * Config.SDK_VERSION, so the provider path changes with the SDK version.
	 */
	private static final Uri LICENSE_URI
			= Uri.parse("content://net.renvifen.hamiapps.am.provider.license/" + Config.SDK_VERSION);
	
	private static final String DATA_COLUMN
			= "data";
	
	private static final String SIGNATURE_COLUMN
			= "signature";
	
	/**
	 * Set once by the static block; if key parsing fails it stays null, initVerify then throws
	 * inside verifySignature's try, and every license is rejected.
	 */
	private static PublicKey publicKey
			= null;
	
	// IMEI reported by the license provider during the last query.
	private static String lastImei
			= null;
	
	static {
		// PUBLIC_KEY_HEX is decoded by hexStringToByteArray and read as an X.509 DSA public key;
		// any failure is only logged.
		try {
			publicKey = KeyFactory.getInstance("DSA").generatePublic(
					new X509EncodedKeySpec(hexStringToByteArray(PUBLIC_KEY_HEX)));
		} catch (Exception e) {
			if (Config.ERROR_LOG) {
				Log2.error(TAG, e.toString());
			}
		}
	}
	
	/**
	 * Static helpers only; no instances.
	 */
	private LicenseUtility() {
	}
	
	/**
	 * Shows the dialog for an absent AM_PACKAGE app: Continue opens the download page and Exit
	 * finishes the activity, and both listeners end the activity. Also used as the fallback when
	 * the license or update activity cannot be started.
	 */
	public static Dialog createAMNotFoundDialog(Activity activity) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "showHAMNotFoundAlertDialog()");
		}
		DialogInterface.OnClickListener downloadAMListener
				= new DownloadAMListener(activity);
		DialogInterface.OnClickListener exitListener
				= new FinishActivityListener(activity);
		// Texts come from the "ui" resource bundle; a missing bundle or key throws
		// MissingResourceException before any dialog is built.
		ResourceBundle resource = ResourceBundle.getBundle("ui");
		Dialog dialog = LicenseUtility.buildAlertDialog(activity,
				resource.getString("AM_NOT_FOUND_ALERT_TITLE"),
				resource.getString("AM_NOT_FOUND_ALERT_MESSAGE"),
				resource.getString("CONTINUE"),
				resource.getString("EXIT"),
				downloadAMListener,
				exitListener);
		return dialog;
	}
	
	/**
	 * Builds and shows the dialog, then returns it, so every create* method displays its dialog
	 * rather than only building it.
	 */
	private static Dialog buildAlertDialog(Activity activity,
			String title, String message,
			String buttonText1, String buttonText2,
			DialogInterface.OnClickListener listener1,
			DialogInterface.OnClickListener listener2) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "showAlertDialog()");
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);
		// A button is added only when it has both a listener and non-empty text; the
		// software-error and no-IMEI dialogs pass nulls here and get only the negative Exit
		// button.
		if (listener1 != null
				&& buttonText1 != null
				&& buttonText1.length() > 0) {
			builder.setPositiveButton(buttonText1, listener1);
		}
		if (listener2 != null
				&& buttonText2 != null
				&& buttonText2.length() > 0) {
			builder.setNegativeButton(buttonText2, listener2);
		}
		// Cancelling any of these dialogs finishes the activity.
		builder.setOnCancelListener(new FinishOnCancelListener(activity));
		AlertDialog dialog = builder.create();
		dialog.show();
		return dialog;
	}
	
	/**
	 * Returns only rows whose signature verifies, each parsed into a License; an empty cursor
	 * gives an empty list, and a null cursor throws ValidationException.
	 */
	private static ArrayList queryLicenses(Context context, Uri uri)
			throws ValidationException {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "getLicenseInfo(Context, Uri)");
		}
		ArrayList licenses = new ArrayList();
		ContentResolver contentResolver = context.getContentResolver();
		Cursor cursor = contentResolver.query(uri, null, null, null, null);
		if (cursor == null) {
			throw new ValidationException();
		}
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "cursor.count=" + cursor.getCount());
		}
		// moveToFirst is false for zero rows; the cursor is closed before the empty list is
		// returned.
		if (!cursor.moveToFirst()) {
			if (cursor != null) {
				cursor.close();
			}
			return licenses;
		}
		// Column indexes are looked up once and reused for every row.
		int licIndex = cursor.getColumnIndex(DATA_COLUMN);
		int sigIndex = cursor.getColumnIndex(SIGNATURE_COLUMN);
		int imeiIndex = cursor.getColumnIndex(IMEI_COLUMN);
		while (!cursor.isAfterLast()) {
			String licenseString = cursor.getString(licIndex);
			String signatureString = cursor.getString(sigIndex);
			String imeiString = cursor.getString(imeiIndex);
			// Overwritten for each row, valid or not, so lastImei ends up as the last row's IMEI;
			// the lock pairs with the read in checkValidLicense.
			synchronized (LicenseUtility.class) {
				lastImei = imeiString;
			}
			// The signature column holds hex text and is decoded before checking; the license
			// bytes are the data string's getBytes() in the default charset, so signer and checker
			// must agree on that encoding. Rows that fail are logged and skipped.
			if (licenseString == null || signatureString == null
					|| !verifySignature(hexStringToByteArray(signatureString),
							licenseString.getBytes())) {
				if (Config.ERROR_LOG) {
					Log2.error(TAG, "signature error");
				}
			} else {
				License license = new License();
				license.parseLicense(licenseString);
				licenses.add(license);
			}
			// Advancing at the end of the loop lets isAfterLast end the scan after the last row.
			cursor.moveToNext();
		}
		cursor.close();
		return licenses;
	}
	
	/**
	 * Returns true at the first license whose isValid2 accepts this package, IMEI and
	 * License.DEFAULT_LICENSE_TYPE; an empty list returns false.
	 */
	private static boolean verifyLicense(String packageName, String imei,
			ArrayList licenses) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "verifyLicense()");
		}
		for (int i = 0; i < licenses.size(); i++) {
			License license = (License) licenses.get(i);
			if (license.isValid2(packageName, imei, License.DEFAULT_LICENSE_TYPE)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Verifies a DSA signature over data with publicKey. A null argument or any exception, such as
	 * a null key or malformed signature bytes, gives false.
	 */
	private static boolean verifySignature(byte[] signature, byte[] data) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "verifySignature()");
		}
		boolean isValid = false;
		try {
			if (signature != null && data != null) {
				Signature sigInstance = Signature.getInstance("DSA");
				sigInstance.initVerify(publicKey);
				sigInstance.update(data);
				isValid = sigInstance.verify(signature);
			}
		} catch (Exception e) {
			if (Config.ERROR_LOG) {
				Log2.error(TAG, e.toString());
			}
		}
		return isValid;
	}
	
	/**
	 * Turns each pair of hex digits into one byte, e.g. "0aff" gives {0x0a, (byte) 0xff}. With an
	 * odd length the last digit is dropped ("abc" gives {0xab}), and a non-hex pair throws
	 * NumberFormatException.
	 */
	private static byte[] hexStringToByteArray(String hex) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "hexStringToByteArray()");
		}
		byte[] hexArray = new byte[(int) Math.floor((double) hex.length() / 2)];
		for (int i = 0; i < hexArray.length; i++) {
			hexArray[i] = (byte) (Integer.parseInt(hex.substring(i * 2, (i + 1) * 2), 16));
		}
		return hexArray;
	}
	
	/**
	 * Exit-only dialog; the positive slot gets nulls, so buildAlertDialog omits that button.
	 */
	public static Dialog createSoftwareErrorDialog(Activity activity) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "showSoftwareErrorAlertDialog()");
		}
		DialogInterface.OnClickListener exitListener
				= new SoftwareErrorExitListener(activity);
		ResourceBundle resource = ResourceBundle.getBundle("ui");
		Dialog dialog = LicenseUtility.buildAlertDialog(activity,
				resource.getString("SOFTWARE_ERROR_ALERT_TITLE"),
				resource.getString("SOFTWARE_ERROR_ALERT_MESSAGE"),
				null,
				resource.getString("EXIT"),
				null,
				exitListener);
		return dialog;
	}
	
	/**
	 * Exit-only dialog for the no-IMEI case; its single button finishes the activity.
	 */
	public static Dialog createNoIMEIDialog(Activity activity) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "showNoIMEIAlertDialog()");
		}
		DialogInterface.OnClickListener exitListener
				= new NoImeiExitListener(activity);
		ResourceBundle resource = ResourceBundle.getBundle("ui");
		Dialog dialog = LicenseUtility.buildAlertDialog(activity,
				resource.getString("NO_IMEI_ALERT_TITLE"),
				resource.getString("NO_IMEI_ALERT_MESSAGE"),
				null,
				resource.getString("EXIT"),
				null,
				exitListener);
		return dialog;
	}
	
	/**
	 * Continue starts the AM_PACKAGE update activity and then finishes the activity; Exit only
	 * finishes it.
	 */
	public static Dialog createAMUpgradeDialog(Activity activity) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "showAMUpgradeAlertDialog()");
		}
		DialogInterface.OnClickListener updateListener
				= new AMUpgradeListener(activity);
		DialogInterface.OnClickListener exitListener
				= new UpgradeExitListener(activity);
		ResourceBundle resource = ResourceBundle.getBundle("ui");
		Dialog dialog = LicenseUtility.buildAlertDialog(activity,
				resource.getString("AM_UPGRADE_ALERT_TITLE"),
				resource.getString("AM_UPGRADE_ALERT_MESSAGE"),
				resource.getString("CONTINUE"),
				resource.getString("EXIT"),
				updateListener,
				exitListener);
		return dialog;
	}
	
	/**
	 * Continue starts the AM_PACKAGE license activity and leaves the current activity running;
	 * Exit finishes it.
	 */
	public static Dialog createRemoteCheckDialog(Activity activity) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "showInstallLicenseRemoteCheckAlertDialog()");
		}
		DialogInterface.OnClickListener remoteCheckListener
				= new RemoteCheckListener(activity);
		DialogInterface.OnClickListener exitListener
				= new RemoteCheckExitListener(activity);
		ResourceBundle resource = ResourceBundle.getBundle("ui");
		Dialog dialog = LicenseUtility.buildAlertDialog(activity,
				resource.getString("INSTALL_LICENSE_REMOTE_CHECK_ALERT_TITLE"),
				resource.getString("INSTALL_LICENSE_REMOTE_CHECK_ALERT_MESSAGE"),
				resource.getString("CONTINUE"),
				resource.getString("EXIT"),
				remoteCheckListener,
				exitListener);
		return dialog;
	}
	
	/**
	 * Starts the license activity by explicit class name; if it is not found, the not-found dialog
	 * is shown.
	 */
	public static void startAMLicenseActivity(Activity activity) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "startAMLicenseActivity()");
		}
		Intent intent = new Intent();
		intent.setClassName(AM_PACKAGE, LICENSE_ACTIVITY);
		intent.setAction(ACTION_CHECK_LICENSE);
		intent.putExtra(EXTRA_PACKAGE_NAME, activity.getPackageName());
		intent.putExtra(EXTRA_SDK_VERSION, Config.SDK_VERSION);
		intent.putExtra(EXTRA_LICENSE_TYPE, 0);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (Config.ERROR_LOG) {
				Log2.error(TAG, e.toString());
			}
			createAMNotFoundDialog(activity);
		}
	}
	
	/**
	 * Same pattern as startAMLicenseActivity, but it sends only the SDK version and no package
	 * name or license type.
	 */
	public static void startUpdateAMActivity(Activity activity) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "startUpdateAMActivity()");
		}
		Intent intent = new Intent();
		intent.setClassName(AM_PACKAGE, UPDATE_ACTIVITY);
		intent.setAction(ACTION_UPDATE_AM);
		intent.putExtra(EXTRA_SDK_VERSION, Config.SDK_VERSION);
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			if (Config.ERROR_LOG) {
				Log2.error(TAG, e.toString());
			}
			createAMNotFoundDialog(activity);
		}
	}
	
	/**
	 * Throws ValidationException if AM_PACKAGE is not installed or no certificate matches
	 * AM_CERT_HEX, and ParseFailureException if its versionCode is below Config.MIN_VERSION_CODE.
	 * It returns normally only when all checks pass.
	 */
	public static void checkValidAM(Activity activity)
			throws ValidationException, ParseFailureException {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "checkValidAM()");
		}
		boolean isMatchingCert = false;
		PackageInfo packageInfo = null;
		PackageManager packageManager = activity.getPackageManager();
		try {
			packageInfo = packageManager.getPackageInfo(AM_PACKAGE,
					PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			if (Config.ERROR_LOG) {
				Log2.error(TAG, e.toString());
			}
			throw new ValidationException();
		}
		// Any single matching certificate is enough; the loop stops at the first match.
		for (int i = 0; i < packageInfo.signatures.length; i++) {
			android.content.pm.Signature cert = packageInfo.signatures[i];
			// toCharsString gives the certificate as lowercase hex, so an exact string match is
			// needed.
			if (cert.toCharsString().compareTo(AM_CERT_HEX) == 0) {
				isMatchingCert = true;
				break;
			}
		}
		if (!isMatchingCert) {
			throw new ValidationException();
		}
		if (packageInfo.versionCode < Config.MIN_VERSION_CODE) {
			throw new ParseFailureException();
		}
	}
	
	/**
	 * Returns only when a verified license matches the package and the IMEI recorded by the query.
	 * It throws ConfigException when licenses exist but the IMEI is null or empty, and
	 * ServiceException when no license was found or none matched. A null cursor surfaces as
	 * ValidationException.
	 */
	public static void checkValidLicense(Activity activity)
			throws ValidationException, ServiceException, ConfigException {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "checkValidLicense()");
		}
		String packageName = activity.getPackageName();
		ArrayList licenses = getLicenseInfo(activity, packageName, 0);
		// lastImei is read only after the query that just set it; with no licenses it is not
		// consulted.
		if (licenses.size() > 0) {
			String imei = null;
			synchronized (LicenseUtility.class) {
				imei = lastImei;
			}
			if (imei != null && imei.length() > 0) {
				if (verifyLicense(packageName, imei, licenses)) {
					return;
				}
			} else {
				throw new ConfigException();
			}
		}
		throw new ServiceException();
	}
	
	/**
	 * Builds the per-package license URI and queries it, e.g. package "com.example.app" with type
	 * 0 gives LICENSE_URI + "/com.example.app/0".
	 */
	private static ArrayList getLicenseInfo(Context context,
			String packageName, int licenseType) throws ValidationException {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "getLicesneInfo()");
		}
		// A null context or a null or empty package name throws IllegalArgumentException before
		// any query.
		if (context == null || packageName == null
				|| packageName.length() <= 0) {
			throw new IllegalArgumentException();
		}
		Uri uri = Uri.withAppendedPath(LICENSE_URI, packageName
				+ "/" + Integer.toString(licenseType));
		return queryLicenses(context, uri);
	}
	
	/**
	 * Fire-and-forget broadcast to the AM_PACKAGE usage receiver, carrying the caller's package
	 * name; no reply is awaited.
	 */
	public static void feedbackAppLaunch(Activity activity) {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "feedbackAppLaunch()");
		}
		Intent intent = new Intent();
		intent.setClassName(AM_PACKAGE, USAGE_RECEIVER);
		intent.setAction(ACTION_APP_LAUNCH);
		intent.putExtra(EXTRA_PACKAGE_NAME, activity.getPackageName());
		activity.sendBroadcast(intent);
	}
	
	/**
	 * Reads the launchMode of the calling activity's own component from the manifest; a missing
	 * component throws NameNotFoundException.
	 */
	public static int getLaunchMode(Activity activity)
			throws PackageManager.NameNotFoundException {
		if (Config.DEBUG_LOG) {
			Log2.debug(TAG, "getLaunchMode()");
		}
		ActivityInfo actInfo = activity.getPackageManager().getActivityInfo(
				activity.getComponentName(), 0);
		return actInfo.launchMode;
	}
	
}
