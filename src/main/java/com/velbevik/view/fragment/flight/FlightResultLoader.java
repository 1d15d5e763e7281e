/*
 * Fills the flight dialog from its JSON argument: compute parses the "mess" string in the
 * background, and onResult binds the result to the dialog's view. The "from_edit" argument picks
 * one of two JSON shapes. A saved transport uses snake_case keys and gets a SaveFlightTask, plus a
 * DeleteFlightTask for its creator. A search result uses camelCase keys with nested airport and
 * carrier objects and gets a SaveTransportTask. Each branch runs inside one try block, so the
 * first exception is logged and the remaining fields are left unfilled.
 */
package com.velbevik.view.fragment.flight;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevik.background.BackgroundTask;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.police.WaitingButton;
import com.tahiti.R;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

final class FlightResultLoader extends BackgroundTask {
    /**
     * Its arguments supply the JSON and the mode, and its view receives every lookup in onResult.
     */
    final FlightResultDialog dialog;

    FlightResultLoader(FlightResultDialog flightResultDialog) {
        this.dialog = flightResultDialog;
    }

    @Override
    public final Object compute() throws Exception {
        // Yields null when the argument is missing or is not a JSON object; onResult then stops
        // before wiring any button.
        return parseMessage();
    }

    @Override
    public final void onResult(Object o) {
        JSONObject jsonObject = (JSONObject) o;
        // The superclass hook runs before the activity check, so it receives the result even when
        // nothing gets bound.
        super.onResult(jsonObject);

        if (dialog.isActivityGone())
            return;
        
        View deleteBtn;
        // Same "from_edit" value that the dialog stores in its own private field during onCreate.
        if (dialog.getArguments().getBoolean("from_edit")) {
            View root = dialog.getView();
            if (jsonObject == null)
            	return;
            
            try {
                Context context = dialog.getContext();
                // has is checked first because optInt returns 0 for a missing key, which would
                // otherwise match a user whose position is 0. Only on a match is the delete
                // WaitingButton made visible and given a DeleteFlightTask. That task toggles the
                // separate delete_flight_btn view, not the WaitingButton itself.
                if (jsonObject.has("hk_and_creator_id")
                        && jsonObject.optInt("hk_and_creator_id") == AppSettings.getInstance(context)
                                .getUserInfo(context).position) {
                    deleteBtn = root.findViewById(R.id.delete_flight_btn);
                    WaitingButton waitingButton = (WaitingButton) root.findViewById(R.id.waiting_delete_flight_btn);
                    waitingButton.setVisibility(View.VISIBLE);
                    waitingButton.setWaitingTask(new DeleteFlightTask(FlightResultLoader.this.dialog, deleteBtn, jsonObject));
                }

                EditTextMtrip reservationRef = (EditTextMtrip) root.findViewById(R.id.reservationETM);
                EditTextMtrip seatRef = (EditTextMtrip) root.findViewById(R.id.seatRefTV);
                EditTextMtrip classRef = (EditTextMtrip) root.findViewById(R.id.classRefTV);
                EditTextMtrip eTicketRef = (EditTextMtrip) root.findViewById(R.id.eTicketRefTV);
                EditTextMtrip comments = (EditTextMtrip) root.findViewById(R.id.commentsTV);

                // The save button gets a SaveFlightTask bound to the five fields and this JSON
                // before any of the parsing below that could throw.
                WaitingButton waitingButton = (WaitingButton) root.findViewById(R.id.waitingValidationBtn);
                waitingButton.setWaitingTask(new SaveFlightTask(FlightResultLoader.this.dialog, reservationRef, seatRef,
                        classRef, comments, eTicketRef, jsonObject));

                String departureCity = jsonObject.optString("departure_city");
                String arrivalCity = jsonObject.optString("arrival_city");

                boolean departureCityExists = !TextUtils2.isBlank(departureCity);
                boolean arrivalCityExists = !TextUtils2.isBlank(arrivalCity);
                TextView departureCityTV = (TextView) root.findViewById(R.id.departureTitleTV);
                TextView arrivalCityTV = (TextView) root.findViewById(R.id.arrivalTitleTV);
                // Each title gets its own city, or an empty string when that city is blank; for
                // example departure "Paris" with a blank arrival sets "Paris" and "".
                if (departureCityExists && arrivalCityExists) {
                    departureCityTV.setText(departureCity);
                    arrivalCityTV.setText(arrivalCity);
                } else if (departureCityExists) {
                    departureCityTV.setText(departureCity);
                    arrivalCityTV.setText("");
                } else if (arrivalCityExists) {
                    departureCityTV.setText("");
                    arrivalCityTV.setText(arrivalCity);
                } else {
                    departureCityTV.setText("");
                    arrivalCityTV.setText("");
                }

                TextView iataDeparture = (TextView) root.findViewById(R.id.codeDepartureTitleTV);
                // Hidden first and shown only for a non-blank iata. A key whose value is not an
                // object makes optJSONObject return null, and the call below then throws into the
                // catch.
                iataDeparture.setVisibility(View.GONE);
                if (jsonObject.has("transport_departure_airport")) {
                    String departure = jsonObject.optJSONObject("transport_departure_airport").optString("iata");
                    if (!TextUtils2.isBlank(departure)) {
                        iataDeparture.setVisibility(View.VISIBLE);
                        iataDeparture.setText(departure);
                    }
                }

                TextView iataArrival = (TextView) root.findViewById(R.id.codeArrivalTitleTV);
                iataArrival.setVisibility(View.GONE);
                if (jsonObject.has("transport_arrival_airport")) {
                    String arrival = jsonObject.optJSONObject("transport_arrival_airport").optString("iata");
                    if (!TextUtils2.isBlank(arrival)) {
                        iataArrival.setVisibility(View.VISIBLE);
                        iataArrival.setText(arrival);
                    }
                }

                // date depart / date arrival
                SimpleDateFormat dateFormatter = IsoDateFormats.newDateTimeFormat();
                IsoDateFormats.newDateTimeFormat().setTimeZone(TimeZone.getTimeZone("GMT"));
                java.text.DateFormat dateKeywordFormat = LocalDateFormats.monthDayFormat(dialog.getContext());
                java.text.DateFormat timeKeywordFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);

                // Both dates go through the same formatter and are shown as a localized month-day
                // followed by the short locale time. A missing or malformed value throws a
                // ParseException, which skips the logo, company and reference fields that follow.
                Date departureDate = dateFormatter.parse(jsonObject.optString("departure"));
                ((TextView) root.findViewById(R.id.dateDepartureTV)).setText(String.format("%s %s", dateKeywordFormat
                        .format(departureDate), timeKeywordFormat.format(departureDate)));

                Date arrivalDate = dateFormatter.parse(jsonObject.optString("arrival"));
                ((TextView) root.findViewById(R.id.dateArrivalTV)).setText(String.format("%s %s", dateKeywordFormat
                        .format(arrivalDate), timeKeywordFormat.format(arrivalDate)));
                
                // Airline company logo
                StringBuilder picturePath = new StringBuilder();
                picturePath.append("https://cdn.example/assets/images/manage/airline-logos-small/");
                picturePath.append(jsonObject.optString("airline_code"));
                picturePath.append(".png");
                
                if (!TextUtils2.isBlank(jsonObject.optString("airline_code"))) {
                    StringBuilder pictureFileName = new StringBuilder("picture_company_logo_img_");
                    // The cache name is the text between the last "/" and the last ".",
                    // lower-cased, which is the airline code. For example, code "AF" gives a path
                    // ending in "AF.png" and the file "picture_company_logo_img_af.png".
                    pictureFileName.append(
                            picturePath.substring(picturePath.lastIndexOf("/") + 1, picturePath.lastIndexOf(".")).toLowerCase())
                            .append(".png");
                    ImageLoader.loadWithCacheDir(pictureFileName.toString(),
                            picturePath.toString(), (ImageView) root.findViewById(R.id.hearderTransportLogoIV),
                            StoragePaths.getInstance(dialog.getContext()).getGraphicsDir());
                } else
                    root.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);

                // Transport code - numero de transport
                String compName = jsonObject.optString("airline_company");
                boolean existCompName = !TextUtils2.isBlank(compName);
                String transportCode = jsonObject.optString("airline_code");
                String flightNumber = jsonObject.optString("flight_number");

                String transportNumber = flightNumber;
                // The code and number are joined only when both are present: "AF" and "1234" give
                // "AF 1234", while "AF" with no number leaves transportNumber blank.
                if (!TextUtils2.isBlank(transportCode) && !TextUtils2.isBlank(flightNumber)) {
                    transportNumber = transportCode + " " + flightNumber;
                }

                
                // Compagnie name
                boolean existTransportNumber = !TextUtils2.isBlank(transportNumber);
                // When both are present, both views are filled. When both are blank, the whole
                // compNumberTL row is hidden. Otherwise only the view of the missing value is
                // hidden.
                if (existCompName && existTransportNumber) {
                    ((TextView) root.findViewById(R.id.transporNumberValueTV)).setText(transportNumber);
                    ((TextView) root.findViewById(R.id.companyValueTV)).setText(compName);
                } else if (TextUtils2.isBlank(compName) && TextUtils2.isBlank(transportNumber)) {
                    root.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
                } else if (existCompName) {
                    root.findViewById(R.id.transporNumberValueTV).setVisibility(View.GONE);
                    ((TextView) root.findViewById(R.id.companyValueTV)).setText(compName);
                } else if (existTransportNumber) {
                    root.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
                    ((TextView) root.findViewById(R.id.transporNumberValueTV)).setText(transportNumber);
                }

                if (dialog.getArguments().getBoolean("from_edit")) {
                    // The top-level reservation_reference is set first and is replaced by the one
                    // in user_infos only when that one is non-blank; top-level "ABC" with
                    // user_infos "XYZ" shows "XYZ". Seat, class and e-ticket come only from
                    // user_infos and are not touched when it is absent.
                    reservationRef.replaceText(TextUtils2.emptyIfNull(jsonObject.optString("reservation_reference")));

                    if (jsonObject.has("user_infos")) {
                        JSONObject userInfos = jsonObject.optJSONObject("user_infos");

                        String userInfosReservationRef = userInfos.optString("reservation_reference");
                        if (!TextUtils2.isBlank(userInfosReservationRef))
                            reservationRef.replaceText(userInfosReservationRef);

                        seatRef.replaceText(TextUtils2.emptyIfNull(userInfos.optString("seat_number")));
                        classRef.replaceText(TextUtils2.emptyIfNull(userInfos.optString("transport_class")));
                        eTicketRef.replaceText(TextUtils2.emptyIfNull(userInfos.optString("e_ticket")));
                    }

                    // Comments are read from the top level of the transport, not from user_infos.
                    comments.replaceText(TextUtils2.emptyIfNull(jsonObject.optString("comments")));
                }
            } catch (Exception e) {
                // Logged without rethrowing; fields already filled keep their values and the save
                // task stays wired.
                ExceptionReporter.logException(e, false);
            }
        } else {
            View root = dialog.getView();
            if (jsonObject == null)
            	return;
            
            try {
                EditTextMtrip reservationRef = (EditTextMtrip) root.findViewById(R.id.reservationETM);
                EditTextMtrip seatRef = (EditTextMtrip) root.findViewById(R.id.seatRefTV);
                EditTextMtrip classRef = (EditTextMtrip) root.findViewById(R.id.classRefTV);
                EditTextMtrip eTicketRef = (EditTextMtrip) root.findViewById(R.id.eTicketRefTV);
                EditTextMtrip comments = (EditTextMtrip) root.findViewById(R.id.commentsTV);

                WaitingButton waitingButton = (WaitingButton) root.findViewById(R.id.waitingValidationBtn);
                // The search-result branch always gets a SaveTransportTask, which creates a
                // transport rather than updating one.
                waitingButton.setWaitingTask(new SaveTransportTask(FlightResultLoader.this.dialog, reservationRef,
                        seatRef, classRef, comments, eTicketRef, jsonObject));

                // The departureAirport and arrivalAirport objects supply both the city and the
                // iata code. If either object is missing, the city lookup throws and the catch
                // below ends the branch.
                JSONObject departureAirport = jsonObject.optJSONObject("departureAirport");
                String departureCity = departureAirport.optString("city");
                JSONObject arrivalAirport = jsonObject.optJSONObject("arrivalAirport");
                String arrivalCity = arrivalAirport.optString("city");

                boolean departureCityExists = !TextUtils2.isBlank(departureCity);
                boolean arrivalCityExists = !TextUtils2.isBlank(arrivalCity);
                TextView departureCityTV = (TextView) root.findViewById(R.id.departureTitleTV);
                TextView arrivalCityTV = (TextView) root.findViewById(R.id.arrivalTitleTV);
                if (departureCityExists && arrivalCityExists) {
                    departureCityTV.setText(departureCity);
                    arrivalCityTV.setText(arrivalCity);
                } else if (departureCityExists) {
                    departureCityTV.setText(departureCity);
                    arrivalCityTV.setText("");
                } else if (arrivalCityExists) {
                    departureCityTV.setText("");
                    arrivalCityTV.setText(arrivalCity);
                } else {
                    departureCityTV.setText("");
                    arrivalCityTV.setText("");
                }

                // Hidden first and shown only when the airport object carries a non-blank iata.
                TextView iataDeparture = (TextView) root.findViewById(R.id.codeDepartureTitleTV);
                iataDeparture.setVisibility(View.GONE);
                String departure = departureAirport.optString("iata");
                if (!TextUtils2.isBlank(departure)) {
                    iataDeparture.setVisibility(View.VISIBLE);
                    iataDeparture.setText(departure);
                }

                TextView iataArrival = (TextView) root.findViewById(R.id.codeArrivalTitleTV);
                iataArrival.setVisibility(View.GONE);
                String arrival = arrivalAirport.optString("iata");
                if (!TextUtils2.isBlank(arrival)) {
                    iataArrival.setVisibility(View.VISIBLE);
                    iataArrival.setText(arrival);
                }

                // date depart / date arrival
                SimpleDateFormat dateFormatter = IsoDateFormats.newIsoMillisFormat();
                SimpleDateFormat parseDateFormat = IsoDateFormats.newDateTimeFormat();
                parseDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                java.text.DateFormat dateKeywordFormat = LocalDateFormats.monthDayFormat(dialog.getContext());
                java.text.DateFormat timeKeywordFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);

                Date departureDate = dateFormatter.parse(jsonObject.optString("departureTime"));
                ((TextView) root.findViewById(R.id.dateDepartureTV)).setText(String.format("%s %s", dateKeywordFormat
                        .format(departureDate), timeKeywordFormat.format(departureDate)));

                Date arrivalDate = dateFormatter.parse(jsonObject.optString("arrivalTime"));
                ((TextView) root.findViewById(R.id.dateArrivalTV)).setText(String.format("%s %s", dateKeywordFormat
                        .format(arrivalDate), timeKeywordFormat.format(arrivalDate)));

                // carrier supplies the logo code, the company name and the code part of the
                // transport number; if it is missing, the first optString call on it throws.
                JSONObject carrier = jsonObject.optJSONObject("carrier");

                // Airline company logo
                StringBuilder picturePath = new StringBuilder();
                picturePath.append("https://cdn.example/assets/images/manage/airline-logos-small/");
                // Unlike the edit branch, the cache file name keeps the iata code as given,
                // without lower-casing; "AF" gives "picture_company_logo_img_AF.png".
                picturePath.append(carrier.optString("iata")).append(".png");
                if (!TextUtils2.isBlank(carrier.optString("iata"))) {
                    ImageLoader.loadWithCacheDir("picture_company_logo_img_"
                            + carrier.optString("iata") + ".png", picturePath.toString(),
                            (ImageView) root.findViewById(R.id.hearderTransportLogoIV), StoragePaths.getInstance(dialog.getContext()).getGraphicsDir());
                } else
                    root.findViewById(R.id.hearderTransportLogoIV).setVisibility(View.GONE);

                // Compagnie name
                String compName = carrier.optString("name");
                boolean existCompName = !TextUtils2.isBlank(compName);

                // Transport code - numero de transport
                String transportCode = carrier.optString("iata");
                String flightNumber = jsonObject.optString("flightNumber");

                String transportNumber = flightNumber;
                // Same joining rule as the edit branch: carrier "AF" with "1234" gives "AF 1234",
                // and without a carrier code the flight number stands alone.
                if (!TextUtils2.isBlank(transportCode) && !TextUtils2.isBlank(flightNumber))
                    transportNumber = transportCode + " " + flightNumber;

                boolean existTransportNumber = !TextUtils2.isBlank(transportNumber);
                // The same four-way choice as in the edit branch: show both, hide the whole row,
                // or hide just the empty one.
                if (existCompName && existTransportNumber) {
                    ((TextView) root.findViewById(R.id.transporNumberValueTV)).setText(transportNumber);
                    ((TextView) root.findViewById(R.id.companyValueTV)).setText(compName);
                } else if (TextUtils2.isBlank(compName) && TextUtils2.isBlank(transportNumber))
                    root.findViewById(R.id.compNumberTL).setVisibility(View.GONE);
                else if (existCompName) {
                    root.findViewById(R.id.transporNumberValueTV).setVisibility(View.GONE);
                    ((TextView) root.findViewById(R.id.companyValueTV)).setText(compName);
                } else if (existTransportNumber) {
                    root.findViewById(R.id.companyValueTV).setVisibility(View.GONE);
                    ((TextView) root.findViewById(R.id.transporNumberValueTV)).setText(transportNumber);
                }

                // A non-blank "departure" value, parsed as GMT, replaces the departure text set
                // above with the date alone, with no time. Values at or before one millisecond
                // past the epoch are skipped by the result > 1 check. Its own try/catch keeps a
                // failure here from undoing the earlier text.
                String date = jsonObject.optString("departure");
                if (!TextUtils2.isBlank(date)) {
                    try {
                        Date d = parseDateFormat.parse(date);
                        long result = d.getTime();
                        if (result > 1) {
                            ((TextView) root.findViewById(R.id.dateDepartureTV)).setText(dateKeywordFormat
                                    .format(Long.valueOf(result)));
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                }

            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }

        }
    }

    private JSONObject parseMessage() {
        // A missing argument, or text that is not a JSON object, throws here; the exception is
        // logged and null is returned.
        try {
            return new JSONObject(dialog.getArguments().getString("mess"));
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }
}
