/*
 * Drives the CheckLicense launcher under Robolectric through the states of the store's app
 * manager, comparing texts with the "ui" resource bundle. Without a manager, a not-found dialog
 * appears: its continue button opens the download page and finishes, and its exit button just
 * finishes. A manager below Config.MIN_VERSION_CODE gets the upgrade dialog, and one without a
 * licence provider counts as not found. A provider holding a badly signed licence leads to the
 * remote check dialog.
 */
package net.renvifen.hamiapps.sdk.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.dalrevan.FairyTaleGEM_Lite.CheckLicense;

import java.lang.reflect.Field;
import java.util.ResourceBundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The launcher CheckLicense. The store's app manager is absent here; a test installs one where it
 * needs it. No test makes a valid licence.
 */
@RunWith(RobolectricTestRunner.class)
public class CheckLicenseTest {
    /**
     * Titles and button labels are compared against this bundle rather than literals.
     */
    private static final ResourceBundle UI = ResourceBundle.getBundle("ui");
    private CheckLicense activity;

    /**
     * setup runs create, start and resume, so the dialog the launcher shows is the latest one by
     * the time this returns.
     */
    private AlertDialog launch() {
        activity = Robolectric.buildActivity(CheckLicense.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // The click's handling is posted to the main looper, so idling it lets the listener finish
        // before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Installs a fake manager with the given versionCode, signed with the certificate held in
     * LicenseUtility's non-public AM_CERT_HEX field, which is read by reflection.
     */
    private static void installManager(int versionCode) throws Exception {
        Field cert = LicenseUtility.class.getDeclaredField("AM_CERT_HEX");
        cert.setAccessible(true);
        PackageInfo manager = new PackageInfo();
        manager.packageName = "net.renvifen.hamiapps.am";
        manager.versionCode = versionCode;
        manager.signatures = new Signature[] { new Signature((String) cert.get(null)) };
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(manager);
    }

    @Test
    public void withoutTheManagerItOffersTheDownloadPageAndNeverOpensTheGame() {
        AlertDialog dialog = launch();
        assertEquals(UI.getString("AM_NOT_FOUND_ALERT_TITLE"), shadowOf(dialog).getTitle());
        assertEquals(UI.getString("AM_NOT_FOUND_ALERT_MESSAGE"), shadowOf(dialog).getMessage());
        assertEquals(UI.getString("CONTINUE"), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // Nothing is started while the dialog waits for an answer.
        assertNull(shadowOf(activity).getNextStartedActivity());

        click(dialog, AlertDialog.BUTTON_POSITIVE);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The download link is GET_HAM_URL followed by an apiLevel parameter.
        assertTrue(download.getDataString().startsWith(LicenseUtility.GET_HAM_URL + "apiLevel="));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void exitFinishes() {
        AlertDialog dialog = launch();
        assertEquals(UI.getString("EXIT"), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void anOldManagerGetsTheUpgradeDialog() throws Exception {
        // One below the minimum version.
        installManager(Config.MIN_VERSION_CODE - 1);
        assertEquals(UI.getString("AM_UPGRADE_ALERT_TITLE"), shadowOf(launch()).getTitle());
    }

    @Test
    public void aManagerWithoutItsLicenceProviderIsNotFound() throws Exception {
        installManager(Config.MIN_VERSION_CODE);
        // Even at exactly the minimum version, a manager with no licence provider registered still
        // gets the not-found dialog.
        assertEquals(UI.getString("AM_NOT_FOUND_ALERT_TITLE"), shadowOf(launch()).getTitle());
    }

    @Test
    public void licencesWithoutAValidSignatureGetTheRemoteCheckDialog() throws Exception {
        installManager(Config.MIN_VERSION_CODE);
        // Registers the provider under the authority the launcher queries for licences.
        Robolectric.setupContentProvider(UnsignedLicenses.class, "net.renvifen.hamiapps.am.provider.license");
        AlertDialog dialog = launch();
        assertEquals(UI.getString("INSTALL_LICENSE_REMOTE_CHECK_ALERT_TITLE"), shadowOf(dialog).getTitle());
        // The game is still not opened while the remote check dialog is up.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    /** The manager's licence provider, holding one licence for this game whose signature is wrong. */
    public static final class UnsignedLicenses extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // One row holds licence XML for this game and IMEI 1234, a short hex signature that
            // does not verify, and the IMEI itself.
            MatrixCursor cursor = new MatrixCursor(new String[] { "data", "signature", "IMEI" });
            cursor.addRow(new Object[] { "<license><packageName>com.dalrevan.FairyTaleGEM_Lite</packageName>"
                    + "<IMEI>1234</IMEI><serviceType>unlimited</serviceType></license>", "302c0214", "1234" });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * The write operations do nothing; the test needs only query.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
