/*
 * Converts the routes in a distance response into stored transport options for an accommodation,
 * and reads them back for display with prices formatted across currencies. saveDistanceOptions
 * parses the JSON text held in a transport object and picks a vehicle kind for each route. It
 * builds each option through the private constructor, queues it with IndexImporter, and commits
 * once at the end. loadByAccommodation reads the saved options in stored position order, adds a
 * colour for each vehicle kind, and labels the first row. formatPriceRange and formatPrice turn
 * the stored price, low and high values into text, converting by rates when the currencies differ.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.IndexImporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.NumberFormat;
import java.util.ArrayList;

public final class TransportOption extends com.velbevik.dao.entity.TransportOption {

    /**
     * Copies one route into the stored entity fields. The position is the route's index in the
     * response, which later sets the display order. A null route leaves every field at its
     * default.
     */
    private TransportOption(int accommodationId, int transportId, int position, String vehicleKind, JSONObject option) {
        if (option == null) return;
        this.accommodationId = accommodationId;
        this.depTransportId = transportId;
        this.position = position;
        title = option.optString("name");
        // A missing total duration is stored as -1.
        totalDuration = option.optDouble("totalDuration", -1.);
        // The price comes from the last indicative price entry, while low and high are the minimum
        // and maximum over all entries.
        double[] priceRangeInfo = parsePriceRange(option);
        if (priceRangeInfo != null) {
            price = priceRangeInfo[0];
            priceLow = priceRangeInfo[1];
            priceHigh = priceRangeInfo[2];
        }
        // icon font glyph for the vehicle kind
        final String symbol;
        // The numeric id from transportTypeId picks the stored glyph. Several ids share a glyph,
        // and any id not listed gets the default one.
        switch (transportTypeId(vehicleKind)) {
            case 1:
                symbol = "\u1EA2";
                break;
            case 16:
                symbol = "\u1E3E";
                break;
            case 3:
                symbol = "\u00C4";
                break;
            case 4:
                symbol = "\u00C5";
                break;
            case 5:
            case 7:
                symbol = "\u1EA2";
                break;
            case 6:
                symbol = "\uE601";
                break;
            case 8:
            case 11:
                symbol = "\u01CD";
                break;
            case 9:
            case 10:
                symbol = "\u00C3";
                break;
            case 12:
                symbol = "\u0226";
                break;
            case 13:
                symbol = "5";
                break;
            default:
                symbol = "\u00C9";
                break;

        }
        this.symbol = symbol;
        this.king = vehicleKind;
    }


    /**
     * Returns {price, low, high}. With no indicativePrices array the result is {0,
     * Double.MAX_VALUE, -1}, which formatPriceRange treats as no range because high is not
     * positive. A null entry in the array makes the loop throw; this is logged, null is returned,
     * and the constructor's price fields stay untouched.
     */
    private static double[] parsePriceRange(JSONObject option) {
        double price = 0., lowPrice = Double.MAX_VALUE, highPrice = -1.;
        try {
            JSONArray prices = option.optJSONArray("indicativePrices");
            for (int i = 0; prices != null && i < prices.length(); ++i) {
                JSONObject next = prices.optJSONObject(i);
                price = next.optDouble("price");
                lowPrice = Math.min(lowPrice, next.optDouble("priceLow"));
                highPrice = Math.max(highPrice, next.optDouble("priceHigh"));
            }
            return new double[]{price, lowPrice, highPrice};
        } catch (Exception ex) {
            com.velbevik.tools.ExceptionReporter.logException(ex, false);
            return null;
        }
    }

    /**
     * Expects distance_data to be JSON text, not a nested object, holding routes and vehicles
     * arrays. Nothing is saved unless distance_transport_id is positive.
     */
    public static void saveDistanceOptions(JSONObject transport, DatabaseAccess databaseAccess) {
        try {
            if (transport == null) return;
            int id = transport.optInt("distance_transport_id");
            if (id > 0) {
                String distanceData = transport.optString("distance_data");
                if (!com.velbevik.tools.CommonUtils.isBlank(distanceData)) {
                    JSONObject distanceObject = new JSONObject(distanceData);
                    JSONArray routes = distanceObject.optJSONArray("routes");
                    JSONArray vehicleArray = distanceObject.optJSONArray("vehicles");
                    // A missing routes array throws here. The exception is logged, and the finally
                    // block still commits.
                    for (int i = 0; i < routes.length(); ++i) {
                        JSONObject route = routes.optJSONObject(i);
                        if (route == null) continue;
                        String vehicleKind = null;
                        if (vehicleArray != null) {
                            int vehicleArrLength = vehicleArray.length();
                            if (vehicleArrLength > 0) {
                                JSONArray routesArray = route.optJSONArray("segments");
                                // The kind comes from the first segment whose vehicle index lies
                                // inside the vehicles array. A segment with no vehicle value reads
                                // as index 0. If no segment matches, the kind stays null.
                                for (int j = 0; routesArray != null && j < routesArray.length(); ++j) {
                                    int vehicle = routesArray.optJSONObject(j).optInt("vehicle");
                                    if (vehicle >= 0 && vehicle < vehicleArrLength) {
                                        vehicleKind = vehicleArray.optJSONObject(vehicle).optString("kind");
                                        break;
                                    }
                                }
                            }
                        }
                        // Walking routes are not saved. A null kind does not equal the walking
                        // kind, so that route is saved.
                        if (!"foot".equalsIgnoreCase(vehicleKind)) {
                            // Each option is saved with the outer transport id as its
                            // accommodation id and with distance_transport_id as its departure
                            // transport id.
                            IndexImporter.getInstance(databaseAccess.context).saveOptionally(
                                    new TransportOption(transport.optInt("id"), id, i, vehicleKind, route), false);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            // The commit runs on every path, including the early return and failures, so queued
            // saves are flushed once per call rather than once per route.
            try {
                IndexImporter.getInstance(databaseAccess.context).commit();
            } catch (Exception ex) {
                ExceptionReporter.logException(ex, false);
            }
        }
    }


    /**
     * Returns a range when both bounds are positive and both format to non-blank text: for
     * example, low 10 and high 25 in the same currency give each bound with its currency text,
     * joined by a hyphen. Otherwise it returns the single price if that is positive, and otherwise
     * an empty string.
     */
    public static String formatPriceRange(CurrencyInfo fromCurrency, CurrencyInfo toCurrency,
                                          NumberFormat numberFormat, double price, double low, double high) {
        if (low > 0. && high > 0.) {
            String byPriceLow = formatPrice(fromCurrency, toCurrency, numberFormat, low);
            String byPriceHigh = formatPrice(fromCurrency, toCurrency, numberFormat, high);
            if (!TextUtils2.isBlank(byPriceLow) && !TextUtils2.isBlank(byPriceHigh)) {
                return String.format("%s-%s", byPriceLow, byPriceHigh);
            }
        }
        if (price > 0.) {
            String byPrice = formatPrice(fromCurrency, toCurrency, numberFormat, price);
            if (!TextUtils2.isBlank(byPrice))
                return byPrice;
        }
        return "";
    }

    /**
     * Returns an empty string on any exception, such as a null currency or a price text too short
     * for the trailing check.
     */
    private static String formatPrice(CurrencyInfo fromCurrency, CurrencyInfo toCurrency,
                                      NumberFormat numberFormat, double price) {
        try {
            if (!fromCurrency.equals(toCurrency) && numberFormat != null) {
                // Converts through the two rates and truncates toward zero: for example, price 100
                // with rates 3 and 4 gives (int) 75.0 = 75. Converted prices carry no currency
                // text.
                int result = (int) (price * fromCurrency.rate / toCurrency.rate);
                return numberFormat.format(result);
            } else {
                String priceText = String.valueOf(price);
                // drop a trailing ".0"
                if (priceText.charAt(priceText.length() - 2) == '.' &&
                        priceText.charAt(priceText.length() - 1) == '0')

                    priceText = priceText.substring(0, priceText.length() - 2);
                // Uses the currency name, or the symbol when TripHelper.isCurrencyWithDecimals is
                // true for the target currency.
                String currency = toCurrency.name;
                if (com.velbevik.tools.TripHelper.isCurrencyWithDecimals(toCurrency)) {
                    currency = toCurrency.symbol;
                }
                priceText = priceText + " " + currency;
                return priceText;
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    /**
     * Returns an empty list for ids of zero or less and on any query failure. Rows read before a
     * failure in the loop are kept.
     */
    public static ArrayList<com.velbevik.dao.entity.TransportOption> loadByAccommodation(int accommodationId, DatabaseAccess databaseAccess) {
        ArrayList<com.velbevik.dao.entity.TransportOption> transportOptions = new ArrayList<>();
        if (accommodationId <= 0) return transportOptions;
        Cursor cursor = null;
        try {
            // Uber options are only listed when the main voyage's group has an Uber car service ancillary
            cursor = databaseAccess.rawQuery("select ZTRANSPORTOPTION.ZTITLE,ZTRANSPORTOPTION.ZSYMBOL,ZTRANSPORTOPTION.ZTOTALDURATION,ZTRANSPORTOPTION.ZPRICE,ZTRANSPORTOPTION.ZPRICELOW,ZTRANSPORTOPTION.ZPRICEHIGH,ZTRANSPORTOPTION.ZCOLOR, (select ZACCOMMODATION.ZNAME from ZACCOMMODATION where ZACCOMMODATION.zidmtrip=ZTRANSPORTOPTION.ZACCOMMODATIONID limit 1) ,ZTRANSPORTOPTION.ZKING, (select zdestinations.zvisits  from zdestinations where zidmtrip=ZTRANSPORTOPTION.ZDEPTRANSPORTID limit 1) as hck_json from ZTRANSPORTOPTION where  ZTRANSPORTOPTION.ZACCOMMODATIONID="
                    + accommodationId
                    + " and case when ztransportoption.ztitle='Uber' then (                                 (                                  SELECT zancillary.zidmtrip                                    FROM ZGROUPANCILLARY  left join zancillary on zancillary.zidmtrip=ZGROUPANCILLARY.zancillary and zancillary.ZISCUSTOM=ZGROUPANCILLARY.ZANCILLARYISCUSTOM  left join zvoyage on zvoyage.zismain=1                                   WHERE ZGROUPANCILLARY.ZGROUPID = zvoyage.ZGROUPID AND                                          zancillary.ztype = 'car_service_uber'                                   LIMIT 1                              ) >                            0   ) else 1==1 end  order by  ZTRANSPORTOPTION.zposition asc ",
                    null);
            // Column 7 holds the accommodation name, and hck_json holds the visits JSON of the
            // destination matched by the departure transport id. Both come from correlated
            // subqueries limited to one row.
            while (cursor != null && cursor.moveToNext()) {
                com.velbevik.dao.entity.TransportOption option = new com.velbevik.dao.entity.TransportOption();
                option.title = cursor.getString(0);
                option.symbol = cursor.getString(1);
                // Stored values are read as double, so they keep their saved precision.
                option.totalDuration = cursor.getDouble(2);
                option.price = cursor.getDouble(3);
                option.priceLow = cursor.getDouble(4);
                option.priceHigh = cursor.getDouble(5);
                // Kinds that map to ids 8 to 12 keep this starting colour, while unlisted kinds
                // get the default branch's colour. The colour is carried in extraInfo.
                String color = "#5D2D71";
                switch (transportTypeId(cursor.getString(8))) {
                    case 3:
                        color = "#DA5D26";
                        break;
                    case 4:
                        color = "#FD9E0A";
                        break;
                    case 5:
                    case 7:
                        color = "#000000";
                        break;
                    case 6:
                        color = "#D40A2F";
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        break;
                    case 13:
                        color = "#191A19";
                        break;
                    default:
                        color = "#4E4E4E";
                        break;
                }
                option.extraInfo = color;

                // Only the first row, which has the lowest position, gets a label. It is built
                // from the arrival airport name, the localised To string and the accommodation
                // name. Bad JSON is logged and leaves the label unset.
                String fromCityJson = cursor.getString(cursor.getColumnIndex("hck_json"));
                if (!TextUtils2.isBlank(fromCityJson) &&
                        cursor.getPosition() == 0) {
                    try {
                        JSONObject hck_json = new JSONObject(fromCityJson);
                        JSONObject cityInfo = hck_json.optJSONObject("transport_arrival_airport");
                        if (cityInfo != null) {
                            option.labelText =  cityInfo.optString("name") + " " +databaseAccess.context.getString(R.string.To)+" " + cursor.getString(7);
                        }
                    }catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                    }
                }
                transportOptions.add(option);
            }
        } catch (Exception ex) {
            ExceptionReporter.logException(ex, false);
        } finally {
            // Closes the cursor on every path, whether the loop finished or failed.
            CommonUtils.closeCursor(cursor);
        }
        return transportOptions;
    }
}
