/*
 * Handles a license in two steps: parseLicense turns XML bytes into a License through a SAX parser
 * driven by LicenseXmlHandler, and verifySignature checks a DSA signature over raw license bytes.
 * The public key for that check is embedded as Base64 X.509 data and is decoded and rebuilt on
 * every verifySignature call. Both methods log failures through LicenseLog and report them by
 * returning null or false rather than throwing.
 */
package net.peltarel.android.license.sdk;

import java.io.ByteArrayInputStream;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

final class LicenseVerifier {
    private static PublicKey loadPublicKey() {
        char[] key = "MIIBtzCCASwGByqGSM44BAEwggEfAoGBAP1/U4EddRIpUt9KnC7s5Of2EbdSPO9EAMMeP4C2USZpRV1AIlH7WT2NWPq/xfW6MPbLm1Vs14E7gB00b/JmYLdrmVClpJ+f6AR7ECLCT7up1/63xhv4O1fnxqimFQ8E+4P208UewwI1VBNaFpEy9nXzrith1yrv8iIDGZ3RSAHHAhUAl2BQjxUjC8yykrmCouuEC/BYHPUCgYEA9+GghdabPd7LvKtcNrhXuXmUr7v6OuqC+VdMCz0HgmdRWVeOutRZT+ZxBxCBgLRJFnEj6EwoFhO3zwkyjMim4TwWeotUfI0o4KOuHiuzpnWRbqN/C/ohNWLx+2J6ASQ7zKTxvqhRkImog9/hWuWfBpKLZl6Ae1UlZAFMO/7PSSoDgYQAAoGAGTbwDdEu9Q10GecHCWCRyreJTvzBhF6W/RzWKG6OeRE/6Wg0apd1PDN58vNtF69n7XK2G7wTbE3w68d6xhck5h9hDkJ1gKk5kkx+8fCLZZmBfXUgo1oz8M3iYYCbAkieG4MUIxSZehFrjNljljdHrXBMdOJCgPDUzOocHy/IGgc=".toCharArray();

        // Malformed Base64 throws IllegalArgumentException, which is not caught here; it reaches
        // the general catch in verifySignature, which returns false.
        byte[] keyData = Base64Decoder.decode(key);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyData);

        try {
            return KeyFactory.getInstance("DSA").generatePublic(keySpec);
        } catch (InvalidKeySpecException e) {
            LicenseLog.logError("getPublicKey", e);
            // A null key is handed to initVerify in verifySignature, whose catches turn the
            // resulting failure into false.
            return null;
        } catch (NoSuchAlgorithmException e) {
            LicenseLog.logError("getPublicKey", e);
            return null;
        }
    }

    static License parseLicense(byte[] code) {
        License result = null;
        SAXParserFactory factory = SAXParserFactory.newInstance();

        try {
            // External entities are turned off where the parser supports these features; a parser
            // that rejects a feature name is tolerated, and parsing goes on with its defaults.
            factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (Exception ignored) {
            // Feature not supported by this parser.
        }

        try {
            SAXParser parser = factory.newSAXParser();

            ByteArrayInputStream is = new ByteArrayInputStream(code);
            LicenseXmlHandler licenseXmlHandler = new LicenseXmlHandler();
            parser.parse(is, licenseXmlHandler);
            // This is null if the document had no license element.
            result = licenseXmlHandler.getLicense();
        } catch (Throwable e) {
            LicenseLog.logError("LicenseTool.parseLicense()", e);
        }

        return result;
    }

    static boolean verifySignature(byte[] sign, byte[] licenseData) {
        boolean result = false;

        try {
            Signature sig = Signature.getInstance("DSA");
            sig.initVerify(loadPublicKey());
            sig.update(licenseData);
            // A wrong signature returns false, while a malformed one throws SignatureException,
            // which is logged and also leaves the result false.
            result = sig.verify(sign);
        } catch (NoSuchAlgorithmException e) {
            LicenseLog.logError("verifyLicenseSignature", e);
        } catch (InvalidKeyException e) {
            LicenseLog.logError("verifyLicenseSignature", e);
        } catch (SignatureException e) {
            LicenseLog.logError("verifyLicenseSignature", e);
        } catch (Exception e) {
            LicenseLog.logError("verifyLicenseSignature", e);
        }

        return result;
    }
}
