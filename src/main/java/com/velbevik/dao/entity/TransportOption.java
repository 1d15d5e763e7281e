/*
 * Holds one transport choice for an accommodation and writes it as a ZTRANSPORTOPTION row from
 * plain public fields that carry no JSON annotations. transportTypeId is a separate static lookup
 * from a transport name to a numeric type.
 */
package com.velbevik.dao.entity;

import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.sqlite.ParamBinder;
import com.velbevik.tools.TextUtils2;

public class TransportOption extends DbRecord {

    public double priceLow, priceHigh, price;
    public int position, accommodationId, depTransportId;
    public String symbol, title, king, extraInfo, labelText;
    public double totalDuration;

    /**
     * The lookup ignores case, so "Bus" and "BUS" both give 3. Blank or unlisted names such as
     * "plane" give -1, and no name maps to 2.
     */
    public static int transportTypeId(String value) {
        if (TextUtils2.isBlank(value)) {
            return -1;
        } else if (value.equalsIgnoreCase("car")) {
            return 1;
        } else if (value.equalsIgnoreCase("bus")) {
            return 3;
        } else if (value.equalsIgnoreCase("taxi")) {
            return 4;
        } else if (value.equalsIgnoreCase("rideshare")) {
            return 5;
        } else if (value.equalsIgnoreCase("shuttle")) {
            return 6;
        } else if (value.equalsIgnoreCase("towncar")) {
            return 7;
        } else if (value.equalsIgnoreCase("train")) {
            return 8;
        } else if (value.equalsIgnoreCase("tram")) {
            return 9;
        } else if (value.equalsIgnoreCase("cablecar")) {
            return 10;
        } else if (value.equalsIgnoreCase("subway")) {
            return 11;
        } else if (value.equalsIgnoreCase("ferry")) {
            return 12;
        } else if (value.equalsIgnoreCase("foot")) {
            return 13;
        } else if (value.equalsIgnoreCase("animal")) {
            return 14;
        } else if (value.equalsIgnoreCase("bicycle")) {
            return 15;
        }
        return -1;
    }

    @Override
    public final String insertSql() {
        // Ten columns; bindValues must bind these same ten in this order, with doubles for the
        // duration and the three prices.
        return " insert or replace into ZTRANSPORTOPTION ( ZACCOMMODATIONID , ZDEPTRANSPORTID  , ZPOSITION  , ZSYMBOL  , ZTITLE  , ZTOTALDURATION  , ZPRICE  , ZPRICELOW  , ZPRICEHIGH  , ZKING   ) VALUES (?,?,?,?,?,?,?,?,?,?)";
    }

    @Override
    public final void bindValues(final ParamBinder stmt, final int batch, final DatabaseDao dao) throws Exception {
        // Walks the ten placeholders in column order: the three ints first, then symbol and title
        // as strings, the duration and prices as doubles, and king last.
        int idx = 1;

        //ZACCOMMODATIONID
        stmt.bindInt(idx++, accommodationId);

        //ZDEPTRANSPORTID
        stmt.bindInt(idx++, depTransportId);

        //ZPOSITION
        stmt.bindInt(idx++, position);

        //ZSYMBOL
        stmt.bindString(idx++, symbol);

        //ZTITLE
        stmt.bindString(idx++, title);

        //ZTOTALDURATION
        stmt.bindDouble(idx++, totalDuration);

        //ZPRICE
        stmt.bindDouble(idx++, price);

        //ZPRICELOW
        stmt.bindDouble(idx++, priceLow);

        //ZPRICEHIGH
        stmt.bindDouble(idx++, priceHigh);

        //ZKING
        stmt.bindString(idx++, king);
    }
}
