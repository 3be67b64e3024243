/*
 * Tests LicenseChecker.getLicenseStatus and SdkAppWidgetProvider against Robolectric's package
 * manager and shared preferences. The status depends on the installed store client: 1 with none, 3
 * below version 160, and 2 at 160 without a licence. With the client installed, asking for the
 * status stores lastVersionCheckTime in the "aquire_license" preferences, and the widget tests use
 * that key as the sign that a status was asked for. Widget logs which provider callbacks are
 * passed on.
 */
package net.peltarel.android.license.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.IBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The licence status against Android's package manager and content providers. The store client is
 * absent here; a test installs one where it needs it. No test makes a valid licence.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseCheckerTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Installs a fake store client with only a name and versionCode. Installing again replaces the
     * earlier entry, so 159 can be followed by 160.
     */
    private void installClient(int versionCode) {
        PackageInfo client = new PackageInfo();
        client.packageName = "net.smart.appstore.client";
        client.versionCode = versionCode;
        shadowOf(context.getPackageManager()).installPackage(client);
    }

    private SharedPreferences preferences() {
        // Mode 0 is MODE_PRIVATE, and this is the file the status query writes to.
        return context.getSharedPreferences("aquire_license", 0);
    }

    @Test
    public void theStatusIs1WithoutTheClient3WithAnOldOneAnd2WithoutALicence() {
        // Version 159 is one below the accepted client and 160 is exactly at it.
        assertEquals(1, LicenseChecker.getLicenseStatus(context));
        installClient(159);
        assertEquals(3, LicenseChecker.getLicenseStatus(context));
        installClient(160);
        assertEquals(2, LicenseChecker.getLicenseStatus(context));
        assertTrue(preferences().contains("lastVersionCheckTime"));
    }

    @Test
    public void activityAndServiceContextsAreRefused() {
        // An activity and a service are both Contexts, yet each makes getLicenseStatus throw
        // UnsupportedOperationException.
        Context[] refused = { Robolectric.buildActivity(Activity.class).get(), Robolectric.buildService(Idle.class).get() };
        for (Context context : refused) {
            try {
                LicenseChecker.getLicenseStatus(context);
                fail();
            } catch (UnsupportedOperationException expected) {
            }
        }
    }

    /**
     * A minimal concrete Service, because buildService needs a class it can instantiate.
     */
    public static final class Idle extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }

    /** The app's widget, which the SDK's provider is a base for. */
    static final class Widget extends SdkAppWidgetProvider {
        /**
         * Each callback appends its name and a space in call order, so the whole sequence is
         * checked with one string.
         */
        String calls = "";

        @Override
        public void onUpdate(Context context, AppWidgetManager manager, int[] ids) {
            calls += "update ";
        }

        @Override
        public void onDeleted(Context context, int[] ids) {
            // The id count is logged too, so a single deleted widget reads "deleted1".
            calls += "deleted" + ids.length + " ";
        }

        @Override
        public void onEnabled(Context context) {
            calls += "enabled ";
        }

        @Override
        public void onDisabled(Context context) {
            calls += "disabled ";
        }
    }

    private static Intent widgets(String action) {
        // Carries two widget ids, 3 and 4, as the enabled and update broadcasts do.
        return new Intent(action).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { 3, 4 });
    }

    @Test
    public void theWidgetProviderRefreshesOnlyOnStatus0AndForgetsDisabledWidgets() {
        installClient(160);
        Widget widget = new Widget();
        widget.onReceive(context, widgets(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        widget.onReceive(context, widgets(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        // The status was asked for, and it is 2, so no widget is updated.
        assertTrue(preferences().contains("lastVersionCheckTime"));
        // The deletion carries one id in the single-id extra rather than the array, and onDeleted
        // still gets an array of length 1.
        widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 3));
        // onUpdate is absent because the status was 2, not 0.
        assertEquals("enabled deleted1 ", widget.calls);

        // A store client package change asks again while widgets are known.
        Intent clientAdded = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:net.smart.appstore.client"));
        // Clearing the preferences means only a fresh status query can set the key again.
        preferences().edit().clear().commit();
        // A package change for a different package asks nothing.
        widget.onReceive(context, new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:other.app")));
        assertFalse(preferences().contains("lastVersionCheckTime"));
        widget.onReceive(context, clientAdded);
        assertTrue(preferences().contains("lastVersionCheckTime"));

        widget.onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        preferences().edit().clear().commit();
        widget.onReceive(context, clientAdded);
        // Once the widgets are disabled, a client package change no longer asks.
        assertFalse(preferences().contains("lastVersionCheckTime"));
        // A broadcast with no action asks again all the same.
        widget.onReceive(context, new Intent());
        assertTrue(preferences().contains("lastVersionCheckTime"));
        assertEquals("enabled deleted1 disabled ", widget.calls);
    }
}
