/*
 * Holds the fields of one license read from XML and decides whether they match a given application
 * and device. parseLicense runs a SAX parser with a LicenseXmlHandler, which writes each
 * recognised element's text into this object's public fields. isValid2 then compares those fields
 * with the caller's package name, IMEI and license type, and checks the service type and, for
 * time-limited licenses, the period. The calls are meant to run in that order on one instance,
 * because isValid2 reads only what parsing left behind. Fields the XML lacks keep their defaults
 * or earlier values.
 */
package net.renvifen.hamiapps.sdk.license;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import net.renvifen.hamiapps.sdk.SdkConfig;

import org.xml.sax.SAXException;

/**
 * The license class.
 */
public final class License {

    /** Log tag string. */
    static final String TAG = "LicenseInfo";

    /** DEFAULT_LICENSE_TYPE. */
    public static final int DEFAULT_LICENSE_TYPE = 0;

    /** UNLIMITED_SERVICE_TYPE. */
    public static final String UNLIMITED_SERVICE_TYPE = "unlimited";

    /** DURATION_SERVICE_TYPE. */
    public static final String DURATION_SERVICE_TYPE = "time interval";

    /** Timezone id. */
    static final String TIME_ZONE_ID = "GMT+08:00";

    /** Date format pattern string. */
    static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** License XML tag. */
    static final String TAG_PACKAGE_NAME = "packageName";
    /**
     * Element names that LicenseXmlHandler.endElement matches exactly and case-sensitively against
     * the closing tag's name, so the IMEI element must be written in upper case.
     */
    static final String TAG_LICENSE_TYPE = "licenseType";
    static final String TAG_SERVICE_TYPE = "serviceType";
    static final String TAG_USER_ID = "userId";
    static final String TAG_IMEI = "IMEI";
    static final String TAG_BEGIN_TIME = "beginTime";
    static final String TAG_END_TIME = "endTime";

    /** Licensed package name. */
    public String packageName = null;

    /** Licensed license type. */
    public int licenseType = DEFAULT_LICENSE_TYPE;

    /** Service type, checked against UNLIMITED_SERVICE_TYPE and DURATION_SERVICE_TYPE. */
    public String serviceType = null;

    /** Licensed IMEI. */
    public String imei = null;

    /** Licensed user ID. */
    public String userId = null;

    /** Start of the license period. */
    public Calendar beginTime = null;

    /** End of the license period. */
    public Calendar endTime = null;

    /**
     * Parses the license xml string into the License attributes.
     *
     * @param aLicense the license xml string.
     * @return whether the license was successfully parsed or not.
     */
    public final boolean parseLicense(String aLicense) {
        if (SdkConfig.LOG_DEBUG) {
            Log2.debug(TAG, "parse()");
        }

        // A new handler and factory are made on each call, so separate parses share no parser
        // state. The handler holds this object and assigns its fields as elements close.
        final LicenseXmlHandler handler = new LicenseXmlHandler(this);
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        boolean parsedOrCreated = false;

        try {
            final ByteArrayInputStream in = new ByteArrayInputStream(aLicense.getBytes());
            factory.newSAXParser().parse(in, handler);
            // Reached only when the whole document parsed. On any caught failure the method
            // returns false, but fields assigned before the failure point stay set on this object.
            parsedOrCreated = true;
        } catch (final ParserConfigurationException e) {
            e.printStackTrace();
        } catch (final SAXException e) {
            e.printStackTrace();
        } catch (final IOException e) {
            e.printStackTrace();
        }

        return parsedOrCreated;
    }

    /**
     * Validate current attributes to see if it stands for a valid license.
     *
     * @param aPackageName application's package name.
     * @param aIMEI device IMEI.
     * @param aLicenseType expected license type.
     * @return whether current attributes is valid or invalid.
     */
    public final boolean isValid2(String aPackageName, String aIMEI, int aLicenseType) {
        if (SdkConfig.LOG_DEBUG) {
            Log2.debug(TAG, "isValid()");
        }

        // Starts false and becomes true only in the unlimited branch, or for a time-limited
        // license whose period covers now. Each mismatch branch just logs and leaves it false.
        boolean valid = false;

        // Caller arguments are checked first: a null or empty IMEI or package name returns false
        // without logging.
        if (aIMEI == null || aIMEI.length() <= 0) {
            valid = false;
        } else if (aPackageName == null || aPackageName.length() <= 0) {
            valid = false;
        } else if (imei == null || !aIMEI.equals(imei)) {
            // The comparison uses equals, so case and any whitespace must match exactly. A license
            // with no IMEI element fails here.
            if (SdkConfig.LOG_ERROR) {
                Log2.error(TAG, "IMEI error");
            }
            if (SdkConfig.LOG_ERROR) {
                Log2.error(TAG, "licensed IMEI=" + imei);
            }
            if (SdkConfig.LOG_ERROR) {
                Log2.error(TAG, "IMEI=" + aIMEI);
            }
        } else if (packageName == null || !aPackageName.equals(packageName)) {
            if (SdkConfig.LOG_ERROR) {
                Log2.error(TAG, "PackageName error");
            }
            if (SdkConfig.LOG_ERROR) {
                Log2.error(TAG, "licensed PackageName=" + packageName);
            }
            if (SdkConfig.LOG_ERROR) {
                Log2.error(TAG, "PackageName=" + aPackageName);
            }
        } else if (aLicenseType != licenseType) {
            // licenseType stays DEFAULT_LICENSE_TYPE (0) when the XML has no licenseType element
            // or an empty one, so a caller passing 0 matches such a license.
            if (SdkConfig.LOG_ERROR) {
                Log2.error(TAG, "LicenseType error");
            }
            if (SdkConfig.LOG_ERROR) {
                Log2.error(TAG, "licensed LicenseType=" + licenseType);
            }
            if (SdkConfig.LOG_ERROR) {
                Log2.error(TAG, "LicenseType=" + aLicenseType);
            }
        } else {
            // Service type matching is exact and case-sensitive. Any other text, including
            // surrounding whitespace carried in from the XML, ends in the error branch.
            if (serviceType == null) {
                if (SdkConfig.LOG_ERROR) {
                    Log2.error(TAG, "ServiceType null");
                }
            } else if (serviceType.equals(UNLIMITED_SERVICE_TYPE)) {
                if (SdkConfig.LOG_DEBUG) {
                    Log2.debug(TAG, "ServiceType=UNLIMITED_SERIVE_TYPE");
                }
                valid = true;
            } else if (serviceType.equals(DURATION_SERVICE_TYPE)) {
                if (SdkConfig.LOG_DEBUG) {
                    Log2.debug(TAG, "ServiceType=DURATION_SERIVE_TYPE");
                }

                final Calendar now = Calendar.getInstance();
                // A time-limited license is invalid if either bound is missing or its date text
                // failed to parse.
                if (beginTime == null || endTime == null) {
                    valid = false;
                } else {
                    // Both bounds are strict, so a license is rejected at the exact instant of
                    // beginTime or endTime. before and after compare absolute instants, so the
                    // GMT+08:00 zone used when parsing and the device zone of now do not shift the
                    // result.
                    valid = beginTime.before(now) && endTime.after(now);

                    if (!valid && SdkConfig.LOG_ERROR) {
                        Log2.error(TAG, "expired license");
                    }
                }
            } else {
                if (SdkConfig.LOG_ERROR) {
                    Log2.error(TAG, "ServiceType error");
                }
                if (SdkConfig.LOG_ERROR) {
                    Log2.error(TAG, "ServiceType=" + serviceType);
                }
            }
        }

        return valid;
    }
}
