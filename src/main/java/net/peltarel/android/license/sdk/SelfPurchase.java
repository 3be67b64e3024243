package net.peltarel.android.license.sdk;

import java.util.TimeZone;

/**
 * Per-purchase record filled by LicenseXmlHandler from an appSelfPurchase element. The verifyBy
 * flags are set true only when their tag holds "1".
 */
final class SelfPurchase {
    /** Identify of this self purchase. */
    String identify;

    /** Verify license through IMEI. */
    boolean verifyByImei;

    /** Verify license through ICCID. */
    boolean verifyByIccid;

    /** Verify license through User ID. */
    boolean verifyByUserId;

    /** Verify license through due date. */
    boolean verifyByExp;

    /** Verify license through version code. */
    boolean verifyByVersion;

    /** Expired date. */
    String exp;

    /** Timezone. */
    TimeZone timezone;


    /**
     * identify starts empty, while exp and timezone stay null unless their tags appear.
     */
    SelfPurchase() {
        identify = "";
    }

}
