/*
 * Receives SAX callbacks while a license string is parsed and copies element text into the License
 * it was built with. startDocument creates the text buffer and date parser, so it must run before
 * the other callbacks. characters collects text into the buffer. endElement stores the buffer into
 * the field named by the closing tag, then empties it. Because the buffer is cleared only at
 * closing tags, a field receives all character data since the previous closing tag, including
 * whitespace between tags. Nesting is ignored: only the element name selects the field.
 */
package net.renvifen.hamiapps.sdk.license;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import net.renvifen.hamiapps.sdk.SdkConfig;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class LicenseXmlHandler extends DefaultHandler {
    /**
     * Character data gathered since the last closing tag. It is created in startDocument and
     * emptied after each endElement.
     */
    private StringBuilder textBuffer;
    /**
     * Reads yyyy-MM-dd HH:mm:ss in GMT+08:00, so a value ending 08:00:00 denotes 00:00:00 UTC of
     * that day. SimpleDateFormat is not thread-safe, so one handler serves one parse at a time.
     */
    private SimpleDateFormat dateFormat;
    final License license;

    LicenseXmlHandler(License aLicense) {
        super();
        license = aLicense;
    }

    @Override
    public final void characters(final char[] ch, final int start, final int length) throws SAXException {
        super.characters(ch, start, length);
        // SAX may split one text run across several calls, so pieces are appended rather than
        // assigned.
        textBuffer.append(ch, start, length);
    }

    @Override
    public final void endElement(final String uri, final String localName, final String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // The qualified name is preferred. The local name is the fallback when the qualified name
        // is null or blank.
        final String _nodeName = (qName == null || qName.trim().length() == 0) ? localName : qName;
        if (_nodeName != null) {
            if (_nodeName.equals(License.TAG_PACKAGE_NAME)) {
                license.packageName = textBuffer.toString();
            } else if (_nodeName.equals(License.TAG_LICENSE_TYPE)) {
                // Empty text keeps the previous licenseType. Non-numeric text makes
                // Integer.parseInt throw NumberFormatException, which is not a SAXException and
                // leaves the parse.
                if (textBuffer.toString().length() > 0) {
                    license.licenseType = Integer.parseInt(textBuffer.toString());
                }
            } else if (_nodeName.equals(License.TAG_SERVICE_TYPE)) {
                license.serviceType = textBuffer.toString();
            } else if (_nodeName.equals(License.TAG_IMEI)) {
                license.imei = textBuffer.toString();
            } else if (_nodeName.equals(License.TAG_USER_ID)) {
                license.userId = textBuffer.toString();
            } else if (_nodeName.equals(License.TAG_BEGIN_TIME)) {
                // The field is cleared first, so an empty or unparsable value leaves null rather
                // than an older time. A ParseException is only logged and parsing continues.
                license.beginTime = null;
                if (textBuffer.toString().length() > 0) {
                    try {
                        final Date date = dateFormat.parse(textBuffer.toString());
                        license.beginTime = Calendar.getInstance();
                        license.beginTime.setTime(date);
                    } catch (final ParseException e) {
                        if (SdkConfig.LOG_ERROR) {
                            Log2.error(License.TAG, e.toString());
                        }
                    }
                }
            } else if (_nodeName.equals(License.TAG_END_TIME)) {
                // Same handling as beginTime: cleared first, then set only when the text parses
                // with dateFormat.
                license.endTime = null;
                if (textBuffer.toString().length() > 0) {
                    try {
                        final Date date = dateFormat.parse(textBuffer.toString());
                        license.endTime = Calendar.getInstance();
                        license.endTime.setTime(date);
                    } catch (final ParseException e) {
                        if (SdkConfig.LOG_ERROR) {
                            Log2.error(License.TAG, e.toString());
                        }
                    }
                }
            }
        }

        // clear textBuffer
        textBuffer.setLength(0);
    }

    @Override
    public final void startDocument() throws SAXException {
        super.startDocument();
        // A fresh buffer and formatter are made for each document, so a handler reused for another
        // parse starts empty.
        textBuffer = new StringBuilder();

        final TimeZone tz = TimeZone.getTimeZone(License.TIME_ZONE_ID);
        dateFormat = new SimpleDateFormat(License.DATE_FORMAT_PATTERN);
        dateFormat.setTimeZone(tz);
    }

    @Override
    public final void startElement(final String uri, final String localName,
            final String qName, final Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
    }

    // External entities are never loaded; they resolve to empty content.
    @Override
    public final InputSource resolveEntity(final String publicId, final String systemId)
            throws IOException, SAXException {
        return new InputSource(new StringReader(""));
    }
}
