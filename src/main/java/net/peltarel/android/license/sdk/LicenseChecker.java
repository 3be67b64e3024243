/*
 * Works out an integer license status for the calling app by chaining checks against the store
 * client's content providers and the "aquire_license" shared preferences. getLicenseStatus rejects
 * Activity and Service contexts and then delegates to computeLicenseStatus. That method checks the
 * client version, refreshes payment info at most once a day, and compares the app's version code
 * with a stored value. It then loads and filters signed licenses, confirms the login, and once a
 * day re-checks the payment state, which may post a termination notification. The preferences hold
 * the two daily timestamps and the last payment type.
 */
package net.peltarel.android.license.sdk;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public final class LicenseChecker
{
  private final static Uri licenseUri = Uri.parse("content://net.peltarel.android.license.provider/license");
  private final static Uri behaviorUri = Uri.parse("content://net.peltarel.android.appstore.client.provider.Behavior/behaviors");
  private final static Uri deviceInfoUri = Uri.parse("content://net.peltarel.android.appstore.client.provider.DeviceInfo/device_infos");

  public static int getLicenseStatus(Context paramContext)
  {
    // Only contexts such as the application context get through; an Activity or a Service throws.
    if (((paramContext instanceof Activity)) || ((paramContext instanceof Service)))
      throw new UnsupportedOperationException();
    return computeLicenseStatus(paramContext);
  }

  /**
   * True only when paramInt is larger than this app's installed version code. A failed lookup
   * gives false.
   */
  private static boolean isUpdateRequired(Context paramContext, int paramInt)
  {
    try
    {
      int i = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0).versionCode;
      if (paramInt > i)
        return true;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
    }
    return false;
  }

  /**
   * Pending only for a type 0 payment with a non-blank end date and no row for this package in the
   * termination-notification provider. A null cursor or an error while counting rows also gives
   * true.
   */
  private static final boolean isTerminationPending(Context paramContext, PaymentInfo paramPaymentInfo)
  {
    String str = paramPaymentInfo.getEndDate();
    if ((paramPaymentInfo.getType() == 0) && (str != null) && (str.trim().length() != 0))
    {
      Uri localUri = Uri.parse("content://net.peltarel.android.appstore.client.provider.SdkAppTerminatNotification/Notis");
      Cursor localCursor = paramContext.getContentResolver().query(localUri, null, "package_name = ?", new String[] { paramContext.getPackageName() }, null);
      try
      {
        if (localCursor != null)
          try
          {
            if (localCursor.getCount() != 0)
              return false;
          }
          catch (Exception localException)
          {
            LicenseLog.logError("ContentProvider[SdkAppTerminatNotification] Cursor: " + localCursor, localException);
          }
      }
      finally
      {
        if (localCursor != null)
          localCursor.close();
      }
      return true;
    }
    return false;
  }

  public static final boolean isAppStoreClient(String paramString)
  {
    return "net.smart.appstore.client".equals(paramString);
  }

  /**
   * Reads data and sign blob pairs from the license provider and keeps those whose signature
   * verifies and that parse. It then keeps only the licenses valid for this package, the device's
   * user ID, IMEI and IMSI, and the current version code. It throws LicenseCheckException when
   * there is no cursor, no parsed license, or no valid license.
   */
  private static List loadValidLicenses(Context paramContext)
    throws LicenseCheckException, LicenseStateException
  {
    Cursor localCursor = paramContext.getContentResolver().query(licenseUri, new String[] { "data", "sign" }, "packagename=?", new String[] { paramContext.getPackageName(), "2.3.0" }, null);
    if (localCursor == null)
      throw new LicenseCheckException("未安裝 Example Store, 無法完成授權.");
    List localList = new ArrayList();
    try
    {
      // Any exception inside the loop ends reading silently, and licenses parsed before it are
      // kept.
      while (localCursor.moveToNext())
      {
        byte[] arrayOfByte1 = localCursor.getBlob(0);
        byte[] arrayOfByte2 = localCursor.getBlob(1);
        if (LicenseVerifier.verifySignature(arrayOfByte2, arrayOfByte1))
        {
          License localLicense = LicenseVerifier.parseLicense(arrayOfByte1);
          if (localLicense != null)
            localList.add(localLicense);
        }
      }
    }
    catch (Exception localException)
    {
    }
    finally
    {
      localCursor.close();
    }
    if (localList.size() == 0)
      throw new LicenseCheckException("目前本應用程式沒有可用的授權檔");
    Cursor localCursor1 = paramContext.getContentResolver().query(deviceInfoUri, new String[] { "name", "value" }, null, null, null);
    DeviceInfo localDeviceInfo = DeviceInfo.fromCursor(localCursor1);
    int i;
    try
    {
      i = paramContext.getPackageManager().getPackageInfo(paramContext.getPackageName(), 0).versionCode;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
      throw new LicenseCheckException("NameNotFoundException");
    }
    List localList1 = new ArrayList();
    for (int j = 0; j < localList.size(); j++)
    {
      License localLicense1 = (License)localList.get(j);
      if (localLicense1.isValidFor(paramContext.getPackageName(), localDeviceInfo.getUserId(), localDeviceInfo.getImei(), localDeviceInfo.getImsi(), i))
        localList1.add(localLicense1);
    }
    if (localList1.size() == 0)
      throw new LicenseCheckException("目前本應用程式授權檔無效");
    return (List)localList1;
  }

  /**
   * Status codes: 1 means the client is missing or a LicenseStateException occurred; 3 means the
   * client is too old; 5 means an update is required; 2 means a check failed or the payment state
   * is bad; 4 means the login is not confirmed; 6 means no payment info; 0 means licensed.
   */
  private static int computeLicenseStatus(Context paramContext)
  {
    switch (AppClientStatus.getClientVersionStatus(paramContext))
    {
    case 1:
      return 1;
    case 2:
      return 3;
    }
    SharedPreferences localSharedPreferences1 = paramContext.getSharedPreferences("aquire_license", 0);
    long l1 = System.currentTimeMillis();
    long l2 = localSharedPreferences1.getLong("lastVersionCheckTime", 0L);
    boolean bool;
    // The gap is 86,400,000 ms, or one day. Math.abs makes a clock moved back by more than a day
    // also count as elapsed.
    if (Math.abs(l1 - l2) > 86400000L)
      bool = true;
    else
      bool = false;
    PaymentInfo localPaymentInfo = null;
    // The timestamp is saved before the fetch, so a failed fetch is not retried until a day later.
    if (bool)
    {
      SharedPreferences.Editor localEditor7 = localSharedPreferences1.edit();
      localEditor7.putLong("lastVersionCheckTime", l1);
      localEditor7.commit();
    }
    if (bool)
    {
      try
      {
        localPaymentInfo = PaymentInfo.fetchPaymentInfo(paramContext);
      }
      catch (PackageManager.NameNotFoundException localNameNotFoundException)
      {
        return 2;
      }
      // Only a non-null fetch overwrites latest_version with the payment type; otherwise the
      // stored value stays, with 0 by default.
      if (localPaymentInfo != null)
      {
        SharedPreferences localSharedPreferences2 = paramContext.getSharedPreferences("aquire_license", 0);
        SharedPreferences.Editor localEditor6 = localSharedPreferences2.edit();
        int i1 = 0;
        if (localPaymentInfo != null)
          i1 = localPaymentInfo.getType();
        localEditor6.putInt("latest_version", i1);
        localEditor6.commit();
      }
    }
    SharedPreferences localSharedPreferences3 = paramContext.getSharedPreferences("aquire_license", 0);
    int i = localSharedPreferences3.getInt("latest_version", 0);
    // For example, a stored 12 against an installed version code of 10 returns 5.
    if (isUpdateRequired(paramContext, i))
      return 5;
    try
    {
      System.currentTimeMillis();
      List localList = loadValidLicenses(paramContext);
      // Without fresh payment info, the further checks run only if some license has price type 2;
      // otherwise the result is 0. With payment info, only status "2" goes on.
      if (localPaymentInfo == null)
      {
        boolean bool2 = false;
        for (int i2 = 0; i2 < localList.size(); i2++)
          if (((License)localList.get(i2)).getPriceType() == 2)
          {
            bool2 = true;
            break;
          }
        if (!bool2)
          return 0;
      }
      else if (!"2".equals(localPaymentInfo.getStatus()))
      {
        return 0;
      }
    }
    catch (LicenseStateException localLicenseStateException)
    {
      return 1;
    }
    catch (LicenseCheckException localLicenseCheckException)
    {
      return 2;
    }
    if (!AppClientStatus.isLoginChecked(paramContext))
      return 4;
    SharedPreferences localSharedPreferences4 = paramContext.getSharedPreferences("aquire_license", 0);
    long l3 = System.currentTimeMillis();
    int j = 0;
    // Once a day has passed, the stored time is reset to 0. It is set to the current time only by
    // the final save, so an early return leaves the next call re-checking as well.
    if (Math.abs(l3 - localSharedPreferences4.getLong("lastLicenseCheckTime", 0L)) > 86400000L)
    {
      SharedPreferences.Editor localEditor5 = localSharedPreferences4.edit();
      localEditor5.putLong("lastLicenseCheckTime", 0L);
      localEditor5.commit();
      j = 1;
    }
    // Inside the one-day window, the licensed result stands without another payment query.
    if (j == 0)
      return 0;
    if (localPaymentInfo == null)
    {
      try
      {
        localPaymentInfo = PaymentInfo.fetchPaymentInfo(paramContext);
      }
      catch (PackageManager.NameNotFoundException localNameNotFoundException1)
      {
        return 2;
      }
      if (localPaymentInfo == null)
        return 6;
    }
    // Tick and title get the app label and the content gets the end date, each through
    // MessageFormat. The fixed id 2147482646 makes a later notice replace the earlier one. Flag
    // 268435456 is FLAG_ACTIVITY_NEW_TASK, which lets the store client's activity start from a
    // non-Activity context.
    if (isTerminationPending(paramContext, localPaymentInfo))
    {
      NotificationManager localNotificationManager = (NotificationManager)paramContext.getSystemService("notification");
      ResourceBundle localResourceBundle = ResourceBundle.getBundle("net.peltarel.android.license.sdk.messages", paramContext.getResources().getConfiguration().locale);
      String str1 = localResourceBundle.getString("APP_TERMINATION_NOTI_TICK");
      String str2 = localResourceBundle.getString("APP_TERMINATION_NOTI_TITLE");
      String str3 = localResourceBundle.getString("APP_TERMINATION_NOTI_CONTEXT");
      CharSequence localCharSequence = getAppLabel(paramContext);
      String str4 = MessageFormat.format(str1, new Object[] { localCharSequence });
      String str5 = MessageFormat.format(str2, new Object[] { localCharSequence });
      String str6 = MessageFormat.format(str3, new Object[] { localPaymentInfo.getEndDate() });
      Notification localNotification = new Notification(android.R.drawable.stat_notify_error, str4, System.currentTimeMillis());
      Intent localIntent = new Intent("android.intent.action.VIEW");
      localIntent.setClassName("net.smart.appstore.client", "net.smart.appstore.client.sdk.AppTerminatNotificationActivity");
      localIntent.addFlags(268435456);
      localIntent.putExtra("pkgname", paramContext.getPackageName());
      localIntent.putExtra("appName", localCharSequence);
      localIntent.putExtra("endDate", localPaymentInfo.getEndDate());
      localIntent.putExtra("sdk_version", "2.3.0");
      localNotification.setLatestEventInfo(paramContext, str5, str6, PendingIntent.getActivity(paramContext, 0, localIntent, 0));
      localNotificationManager.notify(2147482646, localNotification);
    }
    // Only payment state 2 or 5 passes. Any other state returns 2 and leaves lastLicenseCheckTime
    // at 0.
    if ((localPaymentInfo.getState() != 2) && (localPaymentInfo.getState() != 5))
    {
      return 2;
    }
    SharedPreferences.Editor localEditor4 = paramContext.getSharedPreferences("aquire_license", 0).edit();
    localEditor4.putLong("lastLicenseCheckTime", System.currentTimeMillis());
    localEditor4.commit();
    return 0;
  }
  /**
   * Falls back to the package name when the application info lookup fails.
   */
  private static final CharSequence getAppLabel(Context paramContext)
  {
    CharSequence str = paramContext.getPackageName();
    PackageManager localPackageManager = paramContext.getPackageManager();
    try
    {
      CharSequence localCharSequence = localPackageManager.getApplicationLabel(localPackageManager.getApplicationInfo(paramContext.getPackageName(), 0));
      str = localCharSequence;
    }
    catch (PackageManager.NameNotFoundException localNameNotFoundException)
    {
    }
    return str;
  }
}
