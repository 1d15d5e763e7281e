/*
 * Builds a share title and an HTML body describing the main trip from the database. One query
 * returns the trip's guide names, its JSON and its dates. The body then gains a visiting sentence,
 * an optional public link and the current group's signature. Errors are logged, and whatever was
 * built so far is returned.
 */
package com.velbevik.poi;

import android.content.Context;
import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.util.DateUtil;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

import org.json.JSONObject;

import java.text.DateFormat;
import java.util.Date;

public final class TripSummary {

    public String title;
    public String body;


    public static TripSummary build(final DatabaseAccess da1) {
        final TripSummary ts = new TripSummary();
        try {
            ts.body = "";

            final Context mainActivity = da1.context;
            // The inner query lists each guide name of the main voyage once. The outer
            // group_concat joins them with commas into one row, for example Paris,Lyon, and the
            // JSON and date columns come from one of those inner rows.
            final String query = new StringBuilder()
                    .append(" SELECT ").append("group_concat(ZDESTINATIONS_zguidename,',')").append(",ZVOYAGE_zjson,ZVOYAGE_ZSTARTDATE ,ZVOYAGE_ZENDDATE   ")
                    .append(" from ( ")
                    .append(" SELECT  ZDESTINATIONS.zguidename as ZDESTINATIONS_zguidename  ")
                    .append(" ,ZVOYAGE.zjson as ZVOYAGE_zjson ")
                    .append(" ,ZVOYAGE.ZSTARTDATE as ZVOYAGE_ZSTARTDATE ,ZVOYAGE.ZENDDATE  as ZVOYAGE_ZENDDATE  ")
                    .append(" FROM ZDESTINATIONS  ")
                    .append(" LEFT JOIN ZVOYAGE ON ZDESTINATIONS.zvoyageid=zvoyage.zidmtrip  ")
                    .append(" WHERE  zvoyage.zismain=1   ")
                    .append(" group by ZDESTINATIONS.zguidename  ")
                    .append(" order by ZVOYAGE.ZSTARTDATE desc ")
                    .append(" ) ")
                    .toString();
            // The cursor is closed in the finally block even when parsing throws.
            Cursor c = da1.rawQuery(query, null);
            try {
            // An aggregate without GROUP BY yields one row, so the loop body runs once. With no
            // main voyage the names and JSON columns are null, so only the separator and the group
            // signature are written.
            while (c != null && c.moveToNext()) {

                String guideNames = c.getString(0);
                if (!TextUtils2.isEmpty(guideNames)) {

                    ts.title = mainActivity.getString(R.string.My_trip_to_STRING,guideNames);

                    String mbody =mainActivity.getString(R.string.My_trip_to_STRING);

                    long startDate = c.getLong(2);
                    long endDate = c.getLong(3);

                    // Dates above 1 count as set. Both set and equal gives the single-day
                    // sentence, both set and different gives the range, only a start gives the
                    // single-day sentence, and otherwise the undated sentence is used.
                    if (startDate > 1 && endDate > 1) {
                        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        if (startDate == endDate)
                            ts.body += mainActivity.getString(R.string.I_ll_be_visiting__1_STRING_on__2_STRING,guideNames,df.format(new Date(DateUtil.convertTimeZone(startDate, true))));
                        else
                            ts.body += mainActivity.getString(R.string.I_ll_be_visiting__1_STRING_from__2_STRING_to__3_STRING,guideNames,df.format(new Date(DateUtil.convertTimeZone(startDate, true))),df.format(new Date(DateUtil.convertTimeZone(endDate, true))));

                    } else if (startDate > 1) {
                        DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
                        ts.body += mainActivity.getString(R.string.I_ll_be_visiting__1_STRING_on__2_STRING,guideNames,df.format(new Date(DateUtil.convertTimeZone(startDate, true))));
                    } else {
                        ts.body += mainActivity.getString(R.string.I_ll_be_visiting_STRING,guideNames);
                    }
                }

                // Column 1 is the voyage JSON; its public_url, once normalized, is appended as an
                // HTML link after a blank line.
                String publicShareTripUrl = c.getString(1);
                if (!TextUtils2.isEmpty(publicShareTripUrl)) {
                    JSONObject jvoyage = new JSONObject(publicShareTripUrl);
                    publicShareTripUrl = TripHelper.normalizeIdentifier(jvoyage.optString("public_url"));
                    if (!TextUtils2.isEmpty(publicShareTripUrl)) {
                        ts.body += "<br><br>" + HtmlHelper.toHtmlWithBreaks(mainActivity.getString(R.string.Check_out_my_trip_details_at_tow_points__STRING , HtmlHelper.anchor(publicShareTripUrl)));
                    }
                }

                // The separator is added even when no link was written, ahead of the group name
                // and description.
                ts.body += "<br><br>";
                // A null group adds nothing after the separator.
                GroupInfo ball = GroupInfo.loadCurrentGroup(da1);
                if (ball != null) {
                    if (!TextUtils2.isEmpty(ball.name))
                        ts.body += mainActivity.getString(R.string.Sent_via_STRING,ball.name) + "<br>";
                    if (!TextUtils2.isEmpty(ball.description))
                        ts.body += HtmlHelper.toHtmlWithBreaks(ball.description);
                }
            }
            } finally {
                if (c != null)
                    c.close();
            }

        } catch (final Exception e1) {
            ExceptionReporter.logException(e1, false);
        }
        return ts;
    }
}
