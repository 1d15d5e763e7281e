/*
 * Writes and reads links between payment modes and trips in the ZPMCRELATION table.
 * savePaymentModeRelation stores one row from mode JSON, and loadPaymentModes lists the main
 * voyage's modes with names in the app language.
 */
package com.velbevik.expense;

import android.content.ContentValues;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;

import org.json.JSONObject;

public final class PaymentModeRelation {

    /**
     * Stores the JSON id as ZPAYMENTMODES, with the trip id and active as 1 or 0. Returns false
     * when insertOrReplace gives a non-positive value or throws, after reporting the error.
     */
    public static boolean savePaymentModeRelation(int tripId, JSONObject json, DatabaseAccess db) {
        try {
            ContentValues values = new ContentValues();
            values.put("ZPAYMENTMODES", Integer.valueOf(json.optInt("id")));
            values.put("ZVOYAGEID", Integer.valueOf(tripId));
            values.put("ZACTIVE", Integer.valueOf(json.optBoolean("active") ? 1 : 0));
            return db.insertOrReplace("ZPMCRELATION", values) > 0;
        } catch (Exception err) {
            ExceptionReporter.logException(err, false);
            return false;
        }
    }

    public static Cursor loadPaymentModes(DatabaseAccess db) {
        try {
            String languageCode = AppSettings.getLanguageCode(db.context);
            // The name column merges ztranslation.zname for the app language with the base ZNAME
            // through PoiQueries.coalesceTwo. ZPAYMENTMODES>0 keeps only payment-mode links, as
            // category links share this table. A null return means failure, and callers close the
            // cursor.
            return db.rawQuery("select  " + PoiQueries.coalesceTwo("ztranslation.zname", "ZPAYMENTMODES.ZNAME") + " as ZPAYMENTMODES_ZNAME ," + "ZPAYMENTMODES.ZIDMTRIP as ZPAYMENTMODES_ZIDMTRIP, " + " ZPAYMENTMODES.ZSYMBOL as ZPAYMENTMODES_ZSYMBOL " + " from ZPMCRELATION " + " left join zguide on zguide.zisselected=1 " + " left join ZPAYMENTMODES on ZPAYMENTMODES.zidmtrip=ZPMCRELATION.ZPAYMENTMODES " + " left join ZTRANSLATION on ZTRANSLATION.ZMODELID=ZPAYMENTMODES.zidmtrip and ztranslation.zmodeltype='payment_modes' " + " and ztranslation.zlanguage = '" + languageCode + "' " + "where  ZPMCRELATION.ZPAYMENTMODES>0 and ZPMCRELATION.ZVOYAGEID=? " + "order by ZPAYMENTMODES_ZNAME asc ", new String[] {String.valueOf(VoyageQueries.getMainVoyageId(db))});
        } catch (Exception err) {
            ExceptionReporter.logException(err, false);
            return null;
        }
    }
}
