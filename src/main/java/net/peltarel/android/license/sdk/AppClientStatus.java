/*
 * Asks the app store client about its state through a content provider and the package manager.
 * isLoginChecked reads a boolean from the login-check provider, and getClientVersionStatus maps
 * the installed client's version code to 0, 1 or 2. Both methods are static and share no state.
 */
package net.peltarel.android.license.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

final class AppClientStatus
{
  private final static Uri processUri = Uri.parse("content://net.peltarel.android.appstore.client.provider.SdkProcess/Processes");
  final static Uri loginCheckUri = Uri.parse("content://net.peltarel.android.appstore.client.provider.LoginCheckProvider/LoginCheckProvider");

  /**
   * Reads the first column of the first row as a boolean. A null cursor, an empty cursor or any
   * runtime error during the read gives false.
   */
  static boolean isLoginChecked(Context paramContext)
  {
    Cursor localCursor = paramContext.getContentResolver().query(loginCheckUri, null, null, new String[] { "2.3.0" }, null);
    try
    {
      localCursor.moveToFirst();
      boolean bool = Boolean.parseBoolean(localCursor.getString(0));
      return bool;
    }
    catch (RuntimeException localRuntimeException)
    {
      LicenseLog.logError("ContentProvider[LoginCheck] Cursor: " + localCursor, localRuntimeException);
    }
    finally
    {
      try
      {
        localCursor.close();
      }
      catch (Exception localException2)
      {
      }
    }
    return false;
  }

  static int getClientVersionStatus(Context paramContext)
  {
    try
    {
      PackageInfo localPackageInfo = paramContext.getPackageManager().getPackageInfo("net.smart.appstore.client", 0);
      // Gives 0 when the version code is 160 or higher and 2 when it is lower, so 159 gives 2.
      return localPackageInfo.versionCode >= 160 ? 0 : 2;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
    }
    // 1 means no package with that name is installed.
    return 1;
  }
}
