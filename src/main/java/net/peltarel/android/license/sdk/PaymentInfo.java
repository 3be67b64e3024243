/*
 * Fetches one payment record for the calling app from the store client's payment provider and
 * exposes its type, state, end date and status. fetchPaymentInfo builds the query from the package
 * name, the version code and a first-time marker. The marker lives both in shared preferences and
 * in the static firstTimeFlag. The private constructor then copies the cursor's 14 columns by
 * position.
 */
package net.peltarel.android.license.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

final class PaymentInfo
{
  private final static Uri paymentUri = Uri.parse("content://net.peltarel.android.appstore.client.provider.PackagePayment/PackagePayment");
  private String appId;
  private String appName;
  private String clientId;
  private String sku;
  private String paymentRef;
  private String currency;
  private String price;
  private String status;
  private int type;
  private String description;
  private int state;
  private String endDate;
  private String token;
  private String receipt;
  private int flags;
  /**
   * Process-wide: it is cleared the first time a fetch either sees the stored marker "0" or
   * succeeds with marker "1".
   */
  private static Object firstTimeFlag = "payment_info_first_time";

  /**
   * Reads only the first row, in the provider's column order, and closes the cursor afterwards.
   */
  private PaymentInfo(Cursor paramCursor)
  {
    paramCursor.moveToFirst();
    this.appId = paramCursor.getString(0);
    this.appName = paramCursor.getString(1);
    this.clientId = paramCursor.getString(2);
    this.sku = paramCursor.getString(3);
    this.paymentRef = paramCursor.getString(4);
    this.currency = paramCursor.getString(5);
    this.price = paramCursor.getString(6);
    this.status = paramCursor.getString(7);
    this.type = paramCursor.getInt(8);
    this.description = paramCursor.getString(9);
    this.state = paramCursor.getInt(10);
    this.endDate = paramCursor.getString(11);
    this.token = paramCursor.getString(12);
    this.receipt = paramCursor.getString(13);
    this.flags = this.flags;
    try
    {
      paramCursor.close();
      return;
    }
    catch (Exception localException)
    {
    }
  }

  static final PaymentInfo fetchPaymentInfo(Context paramContext) throws PackageManager.NameNotFoundException
  {
    String str1 = paramContext.getPackageName();
    int i = paramContext.getPackageManager().getPackageInfo(str1, 1).versionCode;
    SharedPreferences localSharedPreferences = paramContext.getSharedPreferences("aquire_license", 0);
    // The marker is "1" until a first fetch succeeds and "0" after that. While firstTimeFlag is
    // still set, a stored "0" is sent as "2" once per process.
    String str2 = localSharedPreferences.getString("payment_info_first_time", "1");
    if ((firstTimeFlag != null) && ("0".equals(str2)))
    {
      str2 = "2";
      firstTimeFlag = null;
    }
    // The query arguments are the package name, the version code, "y", the marker and "2.3.0".
    Cursor localCursor = paramContext.getContentResolver().query(paymentUri, null, "packageName=? and version=? and log=?", new String[] { str1, new StringBuilder(String.valueOf(i)).toString(), "y", str2, "2.3.0" }, null);
    // Returns null unless the cursor has exactly one row with 14 columns.
    if ((localCursor != null) && (localCursor.getColumnCount() == 14) && (localCursor.getCount() == 1))
    {
      // After a successful first-run fetch, the marker is stored as "0", so a later process sends
      // "2" once.
      if ("1".equals(str2))
      {
        firstTimeFlag = null;
        SharedPreferences.Editor localEditor = localSharedPreferences.edit();
        localEditor.putString("payment_info_first_time", "0");
        localEditor.commit();
      }
      return new PaymentInfo(localCursor);
    }
    return null;
  }

  final int getType()
  {
    return this.type;
  }

  final int getState()
  {
    return this.state;
  }

  final String getEndDate()
  {
    return this.endDate;
  }

  final String getStatus()
  {
    return this.status;
  }
}
