package net.peltarel.android.license.sdk;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Map;

/**
 * Device info.
 */
public final class DeviceInfo {
    private String iccid;
    private String imei;
    private String imsi;
    private String userId;
    private String uid;

    /** Create DeviceInfo from database cursor. */
    private DeviceInfo(Cursor dbCursor) {
        // A null cursor leaves every field null.
        if (dbCursor != null) {
            Map<String, String> tmpMap = new HashMap<String, String>();

            // Each row gives a key in column 0 and a value in column 1. A repeated key keeps its
            // last value, and unknown keys are ignored.
            while (dbCursor.moveToNext()) {
                tmpMap.put(dbCursor.getString(0), dbCursor.getString(1));
            }

            // The cursor is closed here, so callers must not reuse it.
            dbCursor.close();
            this.iccid = tmpMap.get("iccid");
            this.imei = tmpMap.get("imei");
            this.imsi = tmpMap.get("imsi");
            this.userId = tmpMap.get("userid");
            this.uid=  tmpMap.get("uid");
        }
    }

    static final DeviceInfo fromCursor(Cursor dbCursor) {
        return new DeviceInfo(dbCursor);
    }


    /** Get iccid of device. */
    final String getIccid() {
        return iccid;
    }

    /** Get imei of device. */
    final String getImei() {
        return imei;
    }

    /** Get imsi of device. */
    final String getImsi() {
        return imsi;
    }

    /**
     * Returns application user ID if pre-installed client.
     *
     * @return
     *     The application user ID.
     */
    public final String getUserId() {
        return userId;
    }
}
