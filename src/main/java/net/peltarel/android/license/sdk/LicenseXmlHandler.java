/*
 * Builds a License from SAX events. startDocument creates the shared text buffer, startElement
 * creates the License and each SelfPurchase, characters collects text, and endElement trims that
 * text into the field named by the closing element. A SelfPurchase is added to the License's
 * selfPurchases list when it opens, so later elements fill the object already in the list. Empty
 * values, unknown names and anything before a license element are ignored. startDocument must come
 * first, because the buffer does not exist before it.
 */
package net.peltarel.android.license.sdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class LicenseXmlHandler extends DefaultHandler {
    /**
     * Stays null until a license element starts; a later license element replaces it.
     */
    private License license;

    /**
     * The most recently opened appSelfPurchase; later self-purchase elements write into it until
     * another one opens.
     */
    private SelfPurchase selfPurchase;

    /**
     * Cleared only at end tags, so text before a nested start tag joins the nested element's
     * value: in <a>x<b>y</b></a>, b receives "xy".
     */
    private StringBuilder textBuffer;

    public final License getLicense() {
        return license;
    }

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // A parser may deliver one element's text in several chunks, hence appending.
        textBuffer.append(ch, start, length);
    }

    @Override
    public final void endElement(String uri, String localName, String name) {
        final String elementValue = textBuffer.toString().trim();
        // Reset before the checks below, so the text of a skipped element does not carry into the
        // next one.
        textBuffer.setLength(0);

        // Uses the qualified name when the parser supplies one and falls back to the local name
        // otherwise.
        final String name2 = (name != null && name.trim().length() != 0) ? name : localName;

        if (license != null
                && name2 != null
                && elementValue != null
                && elementValue.length() != 0) {
            // Names up to priceType match case-insensitively; from tz on, they must match exactly.
            if (name2.equalsIgnoreCase("appPackageId")) {
                license.appPackageId = elementValue;
            }
            // durationEnd
            else if (name2.equalsIgnoreCase("durationEnd")) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date x = f.parse(elementValue);
                    // Parsing and then formatting normalizes the value: single-digit months and
                    // days gain a leading zero, text after the date is dropped, and lenient
                    // parsing rolls a month of 13 into the next year; an unreadable value leaves
                    // the field unchanged.
                    String dateStr = f.format(x);
                    license.durationEnd = dateStr;
                } catch (Exception e) {
                    LicenseLog.logError("License's durationEnd: " + elementValue, e);
                }
            }
            // durationStart
            else if (name2.equalsIgnoreCase("durationStart")) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date x = f.parse(elementValue);
                    String dateStr = f.format(x);
                    license.durationStart = dateStr;
                } catch (Exception e) {
                    LicenseLog.logError("License's parse durationStart: " + elementValue, e);
                }
            }
            // IMEI
            else if (name2.equalsIgnoreCase("IMEI")) {
                license.imei = elementValue;
            }
            // IMSI
            else if (name2.equalsIgnoreCase("IMSI")) {
                license.imsi = elementValue;
            }
            // userId
            else if (name2.equalsIgnoreCase("userId")) {
                license.userId = elementValue;
            }
            // licensedByImei
            else if (name2.equalsIgnoreCase("licensedByIMEI") && elementValue.equals("true")) {
                license.licensedByImei = true;
            }
            // licensedByImsi
            else if (name2.equalsIgnoreCase("licensedByIMSI") && elementValue.equals("true")) {
                license.licensedByImsi = true;
            }
            // licensedByUser
            else if (name2.equalsIgnoreCase("licensedByUser") && elementValue.equals("true")) {
                license.licensedByUser = true;
            }
            // version
            else if (name2.equalsIgnoreCase("version")) {
                try {
                    // A non-numeric version is logged, and the field keeps its previous value.
                    license.version = Integer.parseInt(elementValue);
                } catch (Exception e) {
                    LicenseLog.logError("License's parse version: " + elementValue, e);
                }
            }
            // priceType
            else if (name2.equalsIgnoreCase("priceType")) {
                // Unlike version, an unparsable priceType is stored as -1.
                int ptype = -1;
                try {
                    ptype = new Integer(elementValue);
                } catch (Exception ignored) {
                }

                license.priceType = ptype;
            } else if (name2.equals("tz")) {
                try {
                    // TimeZone.getTimeZone returns GMT for an unknown ID instead of throwing, so
                    // an unrecognized tz becomes GMT.
                    license.timeZone = TimeZone.getTimeZone(elementValue);
                } catch (Exception e) {
                    LicenseLog.logError("License's parse tz: " + elementValue, e);
                }
            } else if (name2.equals("identify")) {
                // Requires an earlier appSelfPurchase element, since the value goes into
                // selfPurchase.
                selfPurchase.identify = elementValue;
            } else if (name2.equals("verifyByIMEI") && "1".equals(elementValue)) {
                // Self-purchase flags need the exact text "1", not the "true" used by the license
                // flags.
                selfPurchase.verifyByImei = true;
            } else if (name2.equals("verifyByICCID") && "1".equals(elementValue)) {
                selfPurchase.verifyByIccid = true;
            } else if (name2.equals("verifyByUserId") && "1".equals(elementValue)) {
                selfPurchase.verifyByUserId = true;
            } else if (name2.equals("verifyByExp") && "1".equals(elementValue)) {
                selfPurchase.verifyByExp = true;
            } else if (name2.equals("verifyByVersion") && "1".equals(elementValue)) {
                selfPurchase.verifyByVersion = true;
            }
            // exp
            else if (name2.equals("exp")) {
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                try {
                    Date x = f.parse(elementValue);
                    String dateStr = f.format(x);
                    selfPurchase.exp = dateStr;
                } catch (Exception e) {
                    LicenseLog.logError("License's parse durationStart: " + elementValue, e);
                }
            } else if (name2.equals("timezone")) {
                try {
                    selfPurchase.timezone = TimeZone.getTimeZone(elementValue);
                } catch (Exception e) {
                    LicenseLog.logError("License's parse timezone: " + elementValue, e);
                }
            }
        }
    }

    @Override
    public final void startDocument() throws SAXException {
        super.startDocument();
        textBuffer = new StringBuilder();
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String name, Attributes atts) throws SAXException {
        super.startElement(namespaceURI, localName, name, atts);

        final String name2 = (name != null && name.trim().length() != 0) ? name : localName;

        if (name2 != null) {
            if (name2.equalsIgnoreCase("license")) {
                // A second license element replaces the first, along with any self-purchases
                // attached to it.
                license = new License();
            } else if (name2.equalsIgnoreCase("appSelfPurchase")) {
                selfPurchase = new SelfPurchase();
                // An appSelfPurchase before any license element makes this dereference throw
                // NullPointerException, which parseLicense turns into a null result.
                license.selfPurchases.add(selfPurchase);
            }
        }
    }

}
