/*
 * Sends an error and its throwable to Android's log under the "LicenseToolkit" tag.
 */
package net.peltarel.android.license.sdk;

import android.util.Log;

final class LicenseLog
{
  static final void logError(String paramString, Throwable paramThrowable)
  {
    Log.e("LicenseToolkit", paramString, paramThrowable);
  }
}
