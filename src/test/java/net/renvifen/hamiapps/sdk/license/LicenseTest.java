/*
 * Tests the app manager SDK's License. parseLicense fills the fields from XML and returns true
 * when it succeeds. isValid2, taking a package, an IMEI and a licence type, accepts an "unlimited"
 * licence only for its IMEI, package and the default type, and a "time interval" licence only
 * inside its period. Every licence built here has licenseType 0, IMEI 1234 and user u1.
 */
package net.renvifen.hamiapps.sdk.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The manager's licence XML and the rules isValid2 checks it by.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private static final String PACKAGE = "com.dalrevan.FairyTaleGEM_Lite";

    private static License parse(String serviceType, String begin, String end) {
        License license = new License();
        // The assertion makes any test XML that fails to parse stop the test here.
        assertTrue(license.parseLicense("<license><packageName>" + PACKAGE + "</packageName>"
                + "<licenseType>0</licenseType><serviceType>" + serviceType + "</serviceType>"
                + "<IMEI>1234</IMEI><userId>u1</userId>"
                + "<beginTime>" + begin + "</beginTime><endTime>" + end + "</endTime></license>"));
        return license;
    }

    /**
     * Shifts now by whole days and formats the result in GMT+08:00, the zone the parser reads
     * times in.
     */
    private static String time(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
        Calendar when = Calendar.getInstance();
        when.add(Calendar.DAY_OF_MONTH, days);
        return format.format(when.getTime());
    }

    @Test
    public void theXmlFillsEveryField() {
        License license = parse("unlimited", "2020-01-02 03:04:05", "");
        assertEquals(PACKAGE, license.packageName);
        assertEquals("1234", license.imei);
        assertEquals("u1", license.userId);
        assertEquals("unlimited", license.serviceType);
        // Times are read in GMT+8.
        assertEquals(1577905445000L, license.beginTime.getTimeInMillis());
        // An empty endTime leaves the field null.
        assertEquals(null, license.endTime);
    }

    @Test
    public void anUnlimitedLicenceHoldsOnlyForItsImeiPackageAndType() {
        License license = parse("unlimited", "", "");
        assertTrue(license.isValid2(PACKAGE, "1234", License.DEFAULT_LICENSE_TYPE));
        assertFalse(license.isValid2(PACKAGE, "9999", License.DEFAULT_LICENSE_TYPE));
        // An empty IMEI does not match either.
        assertFalse(license.isValid2(PACKAGE, "", License.DEFAULT_LICENSE_TYPE));
        assertFalse(license.isValid2("other.game", "1234", License.DEFAULT_LICENSE_TYPE));
        // A type other than the default is refused.
        assertFalse(license.isValid2(PACKAGE, "1234", 1));
    }

    @Test
    public void aTimeIntervalLicenceHoldsOnlyInsideItsPeriod() {
        assertTrue(parse("time interval", time(-1), time(1)).isValid2(PACKAGE, "1234", 0));
        assertFalse(parse("time interval", time(-2), time(-1)).isValid2(PACKAGE, "1234", 0));
        // A time interval licence with no end time is refused, and so is a "trial" licence.
        assertFalse(parse("time interval", time(-1), "").isValid2(PACKAGE, "1234", 0));
        assertFalse(parse("trial", "", "").isValid2(PACKAGE, "1234", 0));
    }
}
