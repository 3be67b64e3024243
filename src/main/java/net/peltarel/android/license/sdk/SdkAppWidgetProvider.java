/*
 * Receives app-widget and package broadcasts and keeps the latest widget ID set in a static field.
 * It refreshes by asking LicenseChecker for a status and calls onUpdate with the stored IDs only
 * when that status is 0. onReceive dispatches each action itself and calls the AppWidgetProvider
 * callbacks directly. A package added, replaced or removed broadcast refreshes only when IDs are
 * stored and the package passes LicenseChecker.isAppStoreClient.
 */
package net.peltarel.android.license.sdk;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class SdkAppWidgetProvider
        extends AppWidgetProvider {
    /**
     * Static, so it is shared by every instance in the process and lost with the process; after
     * that, only a new update broadcast fills it again.
     */
    private static int[] appWidgetIds;


    private void refreshWidgets(Context context) {
        // Only a status of 0 leads to onUpdate below.
        int status = LicenseChecker.getLicenseStatus(context);
        String msg = "SdkAppWidgetProvider => status: " + status;

        AppWidgetManager appWidgetManager;

        switch (status) {
            case 0:
                // Only a valid license updates the widgets, and only widgets that are known.
                appWidgetManager = AppWidgetManager.getInstance(context);
                if (appWidgetIds != null)
                    onUpdate(context, appWidgetManager, appWidgetIds);
                break;

            case 1:
                appWidgetManager = AppWidgetManager.getInstance(context);
                break;

            case 2:
                appWidgetManager = AppWidgetManager.getInstance(context);
                break;

            case 3:
                appWidgetManager = AppWidgetManager.getInstance(context);
                break;

            case 4:
                appWidgetManager = AppWidgetManager.getInstance(context);
                break;

            case 5:
                appWidgetManager = AppWidgetManager.getInstance(context);
                break;

            case 6:
                appWidgetManager = AppWidgetManager.getInstance(context);
                break;

            default:
                break;
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (AppWidgetManager.ACTION_APPWIDGET_UPDATE.equals(action)) {
            Bundle extras = intent.getExtras();

            if (extras != null) {
                int[] appWidgetIDs = extras.getIntArray(AppWidgetManager.EXTRA_APPWIDGET_IDS);

                if (appWidgetIDs != null && appWidgetIDs.length > 0) {
                    // Replaces the stored IDs rather than merging them; an update whose ID array
                    // is missing or empty leaves them unchanged and refreshes nothing.
                    appWidgetIds = appWidgetIDs;
                    refreshWidgets(context);
                }
            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)) {
            final Bundle extras = intent.getExtras();

            if (extras != null) {
                // A deleted broadcast names its one widget in EXTRA_APPWIDGET_ID.
                int appWidgetID = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

                // The deleted ID stays in appWidgetIds, which changes only on the next update or
                // on disable.
                if (appWidgetID != AppWidgetManager.INVALID_APPWIDGET_ID)
                    onDeleted(context, new int[] { appWidgetID });

            }
        } else if (AppWidgetManager.ACTION_APPWIDGET_ENABLED.equals(action)) {
            onEnabled(context);
        } else if (AppWidgetManager.ACTION_APPWIDGET_DISABLED.equals(action)) {
            // Cleared before onDisabled, so later refreshes skip onUpdate until a new update
            // broadcast arrives.
            appWidgetIds = null;
            onDisabled(context);
        } else if (action == null) {
            // An intent with no action forces a refresh; while appWidgetIds is null, that refresh
            // only reads the status.
            refreshWidgets(context);
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) ||
                Intent.ACTION_PACKAGE_REPLACED.equals(action) ||
                Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            // The data URI has the form package:<name>, so removing the scheme leaves the bare
            // package name.
            String packageName = intent.getData().toString();
            packageName = packageName.replace("package:", "");

            if (appWidgetIds != null && appWidgetIds.length > 0) {
                if (LicenseChecker.isAppStoreClient(packageName)) {
                    refreshWidgets(context);
                }
            }
        }
    }
}
