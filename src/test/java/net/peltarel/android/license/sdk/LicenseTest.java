/*
 * Tests the SDK's License as parsed by LicenseVerifier.parseLicense, its isValidFor rules, the
 * signature check and Base64Decoder. isValidFor takes the package, user id, IMEI, IMSI and version
 * in that order, and the bound-licence test passes one of the three IDs at a time. Dates in the
 * test XML come from day(), which formats them in the Asia/Taipei zone.
 */
package net.peltarel.android.license.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The store's licence XML, the rules isValidFor checks it by, and the signature check in front of
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseTest {
    private static final String PACKAGE = "com.dalrevan.FairyTaleGEM_Lite";

    /**
     * Wraps the body in a licence that already names this package and version 1, so each test adds
     * only the fields it checks.
     */
    private static License parse(String body) {
        return LicenseVerifier.parseLicense(("<license><appPackageId>" + PACKAGE + "</appPackageId>"
                + "<version>1</version>" + body + "</license>").getBytes());
    }

    /**
     * Shifts the current time by whole days of 86,400,000 ms, so day(-1) is yesterday's date in
     * that zone.
     */
    private static String day(int offset) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        format.setTimeZone(TimeZone.getTimeZone("Asia/Taipei"));
        return format.format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    @Test
    public void theXmlFillsTheLicenceAndItsSelfPurchases() {
        // Parsing pads a one-digit month and day to two digits, trims spaces around the IMEI and
        // reads verifyByIMEI 1 as true. Absent fields such as durationEnd and licensedByIMSI stay
        // null and false.
        License license = parse("<priceType>2</priceType><durationStart>2020-1-5</durationStart>"
                + "<licensedByIMEI>true</licensedByIMEI><IMEI> 1234 </IMEI><IMSI>466</IMSI><userId>u1</userId>"
                + "<tz>GMT+08:00</tz><appSelfPurchase><identify>gems</identify><verifyByIMEI>1</verifyByIMEI>"
                + "<exp>2030-02-03</exp></appSelfPurchase>");
        assertEquals(PACKAGE, license.appPackageId);
        assertEquals(1, license.version);
        assertEquals(2, license.getPriceType());
        assertEquals("2020-01-05", license.durationStart);
        assertNull(license.durationEnd);
        assertTrue(license.licensedByImei);
        assertFalse(license.licensedByImsi);
        assertEquals("1234", license.imei);
        assertEquals("GMT+08:00", license.timeZone.getID());
        SelfPurchase purchase = (SelfPurchase) license.selfPurchases.get(0);
        assertEquals("gems", purchase.identify);
        assertTrue(purchase.verifyByImei);
        assertEquals("2030-02-03", purchase.exp);
        // A non-numeric priceType reads as -1.
        assertEquals(-1, parse("<priceType>free</priceType>").getPriceType());
        // Unclosed XML gives null rather than an exception.
        assertNull(LicenseVerifier.parseLicense("<license>".getBytes()));
    }

    @Test
    public void aLicenceHoldsForItsPackageAndVersionInsideItsDays() {
        // With no dates and no binding, only the package and the version decide.
        assertTrue(parse("").isValidFor(PACKAGE, null, null, null, 1));
        assertFalse(parse("").isValidFor(PACKAGE, null, null, null, 2));
        assertFalse(parse("").isValidFor("other.game", null, null, null, 1));
        // A licence that starts and ends today holds, so both bounds include the day itself.
        String today = "<durationStart>" + day(0) + "</durationStart><durationEnd>" + day(0) + "</durationEnd>";
        assertTrue(parse(today).isValidFor(PACKAGE, null, null, null, 1));
        // A licence that starts tomorrow, or one that ended yesterday, is refused.
        assertFalse(parse("<durationStart>" + day(1) + "</durationStart>").isValidFor(PACKAGE, null, null, null, 1));
        assertFalse(parse("<durationEnd>" + day(-1) + "</durationEnd>").isValidFor(PACKAGE, null, null, null, 1));
    }

    @Test
    public void aBoundLicenceHoldsOnlyForItsUserImeiAndImsi() {
        License byUser = parse("<licensedByUser>true</licensedByUser><userId>u1</userId>");
        assertTrue(byUser.isValidFor(PACKAGE, "u1", null, null, 1));
        assertFalse(byUser.isValidFor(PACKAGE, "u2", null, null, 1));
        License byImei = parse("<licensedByIMEI>true</licensedByIMEI><IMEI>1234</IMEI>");
        assertTrue(byImei.isValidFor(PACKAGE, null, "1234", null, 1));
        // An IMEI-bound licence is refused when no IMEI is given.
        assertFalse(byImei.isValidFor(PACKAGE, null, null, null, 1));
        // A missing device ID counts as "0".
        License byImsi = parse("<licensedByIMSI>true</licensedByIMSI><IMSI>0</IMSI>");
        assertTrue(byImsi.isValidFor(PACKAGE, null, null, null, 1));
        // The IMSI "0" matches a null IMSI and refuses the real value "466".
        assertFalse(byImsi.isValidFor(PACKAGE, null, null, "466", 1));
    }

    @Test
    public void aBadSignatureIsRefused() {
        byte[] data = "<license/>".getBytes();
        // A short four-byte signature and a null signature are both refused, returning false
        // rather than throwing.
        assertFalse(LicenseVerifier.verifySignature(new byte[] { 48, 44, 2, 20 }, data));
        assertFalse(LicenseVerifier.verifySignature(null, data));
    }

    @Test
    public void base64DecodesPaddedInputAndRefusesBadInput() {
        // Four characters give three bytes, one '=' gives two and '==' gives one.
        assertArrayEquals("Man".getBytes(), Base64Decoder.decode("TWFu".toCharArray()));
        assertArrayEquals("Ma".getBytes(), Base64Decoder.decode("TWE=".toCharArray()));
        assertArrayEquals("M".getBytes(), Base64Decoder.decode("TQ==".toCharArray()));
        // The bad inputs are a length that is not a multiple of four, padding before the last
        // character, and a non-ASCII character.
        String[] bad = { "TWF", "TW=u", "TWF\u00e9" };
        for (String input : bad) {
            try {
                Base64Decoder.decode(input.toCharArray());
                fail(input);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
