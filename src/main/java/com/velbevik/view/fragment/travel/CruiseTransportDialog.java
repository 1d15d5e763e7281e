/*
 * A full-screen dialog that shows one cruise booking, given as a JSON string in the "mess"
 * argument. show52 creates it. onViewCreated parses the JSON, fills the ship, cruise, logo,
 * nights, header image, ports, dates, times, deck, cabin, reference and notes, and hides the route
 * and ride buttons. It then starts CarServiceLoadTask, which may reveal the buttons. The departure
 * airport coordinates are kept in the inherited location field. MapRouteClickListener asks for the
 * device location with id 305, and onLocationFound opens directions from the device to that
 * airport. Any exception during setup is logged and the dialog is dismissed.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Priority;
import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.MapDao;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.GeoUtils;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.tahiti.R;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class CruiseTransportDialog extends TransportInfoFragment {

    /**
     * Read from "departure_airport" in onViewCreated, passed to the directions URL in
     * onLocationFound and cleared in onDestroy.
     */
    private String departureAirport;

    public static void show52(String message, int i, FragmentManager manager) {
        // The tag joins the class name and i, so each value of i gets its own fragment tag.
        String tag = CruiseTransportDialog.class.toString() + i;
        
        presentFragment(manager, tag);

        CruiseTransportDialog dialog = new CruiseTransportDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle bundle = new Bundle();
        bundle.putString("mess", message);
        // A message that is not valid JSON makes onViewCreated throw inside its try, so the dialog
        // logs the error and dismisses itself.
        bundle.putBoolean("from_edit", false);
        dialog.setArguments(bundle);
        dialog.show(manager, tag);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        return layoutInflater.inflate(R.layout.voyage_transport_cruise_dialog, viewGroup);
    }

    @Override
    public final void onLocationFound(int requestId, Location location) {
        super.onLocationFound(requestId, location);

        // Only request 305, the one MapRouteClickListener sends, is handled. The location
        // parameter is the device position and is used as the origin; this.location is the airport
        // and is the destination.
        if (requestId == 305) {
            ActivityNavigator.openCustomTab(MapDao.directionsUrl(location, this.location, this.departureAirport), (BaseMtripActivity) getActivity());
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);

        String TAG = getClass().getName();

        Placeholder pl = new Placeholder();

        String message = getArguments().getString("mess");

        try {
            Context safeContext = view.getContext();

            JSONObject cruiseJson = new JSONObject(message);

            view.findViewById(R.id.shareBtn).setVisibility(View.GONE);

            ((TextView) view.findViewById(R.id.shipNameTV)).setText(cruiseJson.optJSONObject("ship") == null ? "" : cruiseJson.optJSONObject("ship").optString("name"));

            TextView cruiseNameTV = (TextView) view.findViewById(R.id.cruiseNameTV);

            String cruiseName = TextUtils2.emptyIfNull(cruiseJson.optString("name"));

            if (!TextUtils2.isBlank(cruiseName)) {
                cruiseNameTV.setText(cruiseName);
            } else {
                cruiseNameTV.setVisibility(View.GONE);
            }

            JSONObject jSONObj = cruiseJson.optJSONObject("supplier");

            // A missing supplier gives 0, and only a positive id loads a logo.
            int externalId = jSONObj == null ? 0 : jSONObj.optInt("external_id");

            StoragePaths storagePaths = StoragePaths.getInstance(safeContext);

            if (externalId > 0) {
                String urlString = "https://cdn.voyages.example/assets/images/manage/cruises-tours/" + externalId + ".jpg";
                String fileName = externalId + ".jpg";

                // The cache name is built from the id, so id 42 is stored as
                // "picture_cruise_logo_img_42.jpg.png" in the graphics directory.
                ImageLoader.loadFile("picture_cruise_logo_img_" + fileName + ".png", urlString, (ImageView) view.findViewById(R.id.logoIV), storagePaths.getGraphicsDir(), Priority.IMMEDIATE);
            } else {
                view.findViewById(R.id.logoIV).setVisibility(View.GONE);
            }

            TextView nightDurationTV = (TextView) view.findViewById(R.id.nightDurationTV);

            int nbNights = cruiseJson.optInt("nb_nights");

            if (nbNights > 0) {

                // For example, 7 nights fills the STRING_nights resource with "7". Zero or a
                // missing value leaves the text empty.
                nightDurationTV.setText(getString(R.string.STRING_nights, String.valueOf(Math.max(1, nbNights))));
            } else nightDurationTV.setText("");


            final String imageUrl = cruiseJson.optString("cruise_image_url");

            MotionLayout motionLayout = (MotionLayout) view.findViewById(R.id.transportMotionLayout);
            ImageViewWithCallBack imageView = (ImageViewWithCallBack) view.findViewById(R.id.travelHeaderIV);

            if (!TextUtils2.isBlank(imageUrl)) {
                imageView.setVisibility(View.VISIBLE);
                // If the load fails, the callback switches to the no-picture scene, which gives
                // the same result as the else branch below.
                imageView.setImageCallBack(new HeaderImageCallback(this, cruiseNameTV, motionLayout, imageView));
                ImageLoader.loadFile(FileUtil.fileNameFromUrl(imageUrl), imageUrl, imageView, StoragePaths.getInstance(safeContext).getPicturesDir(), Priority.IMMEDIATE);
            } else {
                // Without an image URL, the scene without a header picture is used and the title
                // is drawn in dark grey instead of white.
                motionLayout.loadLayoutDescription(R.xml.scene_voyage_transport_cruise_no_picture);

                cruiseNameTV.setTextColor(ContextCompat.getColor(getContext(), R.color.darkGreyColor));
                imageView.setVisibility(View.GONE);
            }
            // The listener recolours the buttons on every step of the header motion.
            motionLayout.setTransitionListener(new TransitionListener(this));

            ((TextView) view.findViewById(R.id.embarkationTitleTv)).setText(TextUtils2.emptyIfNull(cruiseJson.optString("departure_city", "-")));
            ((TextView) view.findViewById(R.id.diembarkationTitleTV)).setText(TextUtils2.emptyIfNull(cruiseJson.optString("arrival_city", "-")));

            JSONObject userInfos = cruiseJson.optJSONObject("user_infos");

            String deck = "";

            if (userInfos != null) {
                // A blank deck shows as "-" below.
                deck = userInfos.optString("deck");
            }

            ((TextView) view.findViewById(R.id.deckNumberTV)).setText(TextUtils2.defaultIfBlank(deck, "-"));

            departureAirport = cruiseJson.optString("departure_airport");

            // A known airport name gets uniform auto-sizing so that a long name fits.
            boolean hasDepartureAirport = !TextUtils2.isBlank(departureAirport);

            // This one ISO formatter parses all four date strings: departure, estimated departure,
            // arrival and estimated arrival.
            SimpleDateFormat simpleDateFormat = IsoDateFormats.newDateTimeFormat();

            String estimatedDeparture = cruiseJson.optString("estimated_departure");
            String departureTime = cruiseJson.optString("departure");

            DateFormat monthDayFormat = LocalDateFormats.monthDayFormat(safeContext);
            // Style 3 is DateFormat.SHORT, so times show in the short form for the locale.
            DateFormat timeFormat = DateFormat.getTimeInstance(3);

            boolean hasDepartureLocalTime = false;

            // An estimated departure, when present, takes priority over "departure" for the time
            // label.
            if (!TextUtils2.isBlank(estimatedDeparture)) hasDepartureLocalTime = true;

            TextView departureCityNameTextView = (TextView) view.findViewById(R.id.departureCityNameTV);

            if (hasDepartureAirport) {
                androidx.core.widget.TextViewCompat.setAutoSizeTextTypeWithDefaults(departureCityNameTextView, androidx.core.widget.TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                departureCityNameTextView.setText(departureAirport);
            } else {
                departureCityNameTextView.setText("-");
            }

            JSONObject airport = cruiseJson.optJSONObject("transport_departure_airport");

            // The depInfoTitle view is shown only when CoordinateValidator accepts the airport's
            // coordinates.
            View locateBtn = view.findViewById(R.id.depInfoTitle);

            // -500.0 stands for a missing coordinate
            if (airport != null) {
                if (CoordinateValidator.isValidCoordinate(airport.optDouble("latitude", -500.0), airport.optDouble("longitude", -500.0))) {
                    locateBtn.setVisibility(View.VISIBLE);
                } else {
                    locateBtn.setVisibility(View.GONE);
                }
            } else {
                locateBtn.setVisibility(View.GONE);
            }

            long departureEpoch, arrivalDateEpoch, departureDateEpoch;

            // -1 marks "no date". Later checks use > 1, so epochs 0 and 1 are also treated as
            // missing.
            departureDateEpoch = -1;
            arrivalDateEpoch = -1;

            if (!TextUtils2.isBlank(departureTime)) {
                try {
                    departureDateEpoch = simpleDateFormat.parse(departureTime).getTime();
                } catch (Exception e) {
                    // A bad "departure" string is logged and leaves the date at -1, which hides
                    // the date and the fallback time.
                    ExceptionReporter.logException(e, false);
                }
            }

            // Time priority: the estimated departure first, then "departure" if departure_has_time
            // is true, otherwise the label becomes INVISIBLE and keeps its space.
            if (hasDepartureLocalTime) {
                try {
                    departureEpoch = simpleDateFormat.parse(estimatedDeparture).getTime();

                    ((TextView) view.findViewById(R.id.timeDepartureTV)).setText(timeFormat.format(Long.valueOf(departureEpoch)));
                } catch (ParseException ex) {
                    // an unparsable estimated departure leaves the time as it is
                }
            } else if (departureDateEpoch > 1 && cruiseJson.optBoolean("departure_has_time")) {
                ((TextView) view.findViewById(R.id.timeDepartureTV)).setText(timeFormat.format(Long.valueOf(departureDateEpoch)));
            } else {
                view.findViewById(R.id.timeDepartureTV).setVisibility(View.INVISIBLE);
            }

            TextView embarkationDateTextView = (TextView) view.findViewById(R.id.embarkationDateTV);

            // The embarkation date always comes from "departure", never from the estimated value.
            if (departureDateEpoch > 1) {
                embarkationDateTextView.setText(monthDayFormat.format(Long.valueOf(departureDateEpoch)));
                embarkationDateTextView.setVisibility(View.VISIBLE);
            } else {
                embarkationDateTextView.setVisibility(View.GONE);
            }

            TextView disembarkationDateTextView = (TextView) view.findViewById(R.id.disembarkationDateTV);

            String arrivalTimeStr = cruiseJson.optString("arrival");

            String arrivalTime = cruiseJson.optString("estimated_arrival");

            boolean arrivalHasEstimated = false;

            String arrivalString = "";

            if (!TextUtils2.isBlank(arrivalTime)) arrivalHasEstimated = true;

            // There is no blank check here: a missing "arrival" ("") makes parse throw, and the
            // catch clears both the date and the time.
            try {
                arrivalDateEpoch = simpleDateFormat.parse(arrivalTimeStr).getTime();

                // After this step arrivalTimeStr holds either the formatted arrival time or "",
                // never the raw string.
                if (cruiseJson.optBoolean("arrival_has_time") && arrivalDateEpoch > 1) {
                    arrivalTimeStr = timeFormat.format(Long.valueOf(arrivalDateEpoch));
                } else {
                    arrivalTimeStr = "";
                }

            } catch (ParseException ex2) {
                arrivalTimeStr = "";
                arrivalDateEpoch = -1;
            }


            // Unlike the embarkation date, a missing disembarkation date is made INVISIBLE rather
            // than GONE.
            if (arrivalDateEpoch > 1) {

                disembarkationDateTextView.setText(monthDayFormat.format(Long.valueOf(arrivalDateEpoch)));
                disembarkationDateTextView.setVisibility(View.VISIBLE);

            } else disembarkationDateTextView.setVisibility(View.INVISIBLE);


            // In both branches below, the estimated arrival is formatted only when
            // arrival_has_time is true. A parse failure leaves arrivalString as "".
            boolean hasEstimatedAndDeparture = arrivalHasEstimated && hasDepartureLocalTime;

            try {

                if (hasEstimatedAndDeparture) {
                    if (cruiseJson.optBoolean("arrival_has_time")) {
                        arrivalString = timeFormat.format(Long.valueOf(simpleDateFormat.parse(arrivalTime).getTime()));
                    } else {
                        arrivalString = "";
                    }
                } else if (arrivalHasEstimated) {
                    if (cruiseJson.optBoolean("arrival_has_time")) {
                        arrivalString = timeFormat.format(Long.valueOf(simpleDateFormat.parse(arrivalTime).getTime()));
                    } else {
                        arrivalString = "";
                    }
                }

            } catch (ParseException exception3) {}

            TextView disemTime = (TextView) view.findViewById(R.id.disembarkationTimeTV);

            boolean isDisembarkStringEmpty = TextUtils2.isBlank(arrivalString);

            // The estimated time (arrivalString) wins over the scheduled time (arrivalTimeStr).
            // The label is hidden only when both are blank.
            if (!isDisembarkStringEmpty && !TextUtils2.isBlank(arrivalTimeStr)) {
                disemTime.setText(arrivalString);
            } else {
                if (!TextUtils2.isBlank(arrivalString)) {
                    disemTime.setText(arrivalString);
                } else {
                    if (!TextUtils2.isBlank(arrivalTimeStr)) {
                        disemTime.setText(arrivalTimeStr);
                    } else {
                        disemTime.setVisibility(View.INVISIBLE);
                    }
                }
            }


            // An empty user_infos object is treated like a missing one and shows "-" for both the
            // category and the cabin.
            if (userInfos != null && userInfos.length() > 0) {


                TextView categoryTV = (TextView) view.findViewById(R.id.cruiseCategoryTV);


                String category = "";

                if (userInfos == null) {
                    category = "";

                } else {
                    // Four cabin names are matched without regard to case and replaced by
                    // localized strings; for example "economy" becomes R.string.Economy. Any other
                    // value is shown as it is.
                    category = userInfos.optString("cabin_category");

                    if ("Economy".equalsIgnoreCase(category)) {
                        category = safeContext.getString(R.string.Economy);
                    } else if ("Premium Economy".equalsIgnoreCase(category)) {
                        category = safeContext.getString(R.string.Premium_Economy);
                    } else if ("Business Class".equalsIgnoreCase(category)) {
                        category = safeContext.getString(R.string.Business_Class);
                    } else if ("First Class".equalsIgnoreCase(category)) {
                        category = safeContext.getString(R.string.First_Class);
                    }
                }

                categoryTV.setText(TextUtils2.defaultIfBlank(category, "-"));

                ((TextView) view.findViewById(R.id.cruiseCabinTV)).setText(TextUtils2.defaultIfBlank(userInfos.optString("cabin_number"), "-"));

            } else {

                ((TextView) view.findViewById(R.id.cruiseCategoryTV)).setText("-");
                ((TextView) view.findViewById(R.id.cruiseCabinTV)).setText("-");
            }


            String reservationRef = TravelUtils.getReservationReference(cruiseJson);

            ((TextView) view.findViewById(R.id.reservationRefTV)).setText(TextUtils2.defaultIfBlank(reservationRef, "-"));

            // The notes are "additional_infos" followed by "description", separated by "<br><br>"
            // only when both are present. So "A" and "B" give "A<br><br>B", and only "B" gives
            // "B". The result is rendered as HTML.
            String descriptionString = TextUtils2.emptyIfNull(cruiseJson.optString("additional_infos"));

            String trailingInfoNote = cruiseJson.optString("description");

            if (!TextUtils2.isBlank(trailingInfoNote)) {
                String separator = TextUtils2.isBlank(descriptionString) ? "" : "<br><br>";
                descriptionString = descriptionString + separator + trailingInfoNote;
            }

            if (!TextUtils2.isBlank(descriptionString)) {
                ((TextView) view.findViewById(R.id.commentsTV)).setText(CommonUtils.fromHtmlPlain(descriptionString));
            } else {
                view.findViewById(R.id.comments_ll).setVisibility(View.GONE);
            }

            // The click handler is attached before the button is hidden. It is shown again below
            // if the airport location is valid, or later by CarServiceLoadTask.
            View mapRouteBtn = view.findViewById(R.id.mapRouteBtn);

            mapRouteBtn.setOnClickListener(new MapRouteClickListener(this));

            mapRouteBtn.setVisibility(View.GONE);

            View uberBtn = view.findViewById(R.id.uberRB);
            uberBtn.setVisibility(View.GONE);

            View button = view.findViewById(R.id.lyft_l);
            button.setVisibility(View.GONE);


            // This inherited field becomes the airport position. onLocationFound uses it as the
            // destination, and UberClickListener uses it as the pickup location.
            location = new Location(LocationManager.NETWORK_PROVIDER);

            double lat = -500.0;
            double lon = -500.0;

            if (airport != null) {
                // optDouble without a fallback returns NaN for a missing key, so a missing
                // coordinate gives NaN here rather than -500.0.
                lat = airport.optDouble("latitude");
                lon = airport.optDouble("longitude");
            }

            location.setLongitude(lon);
            location.setLatitude(lat);

            // The same validity flag is passed to the task as locationValid, which gates both ride
            // buttons.
            boolean isValid = GeoUtils.isValidLocation(location);

            if (isValid) mapRouteBtn.setVisibility(View.VISIBLE);

            AsyncRunner.runInBackground(new CarServiceLoadTask(this, airport, isValid, uberBtn, mapRouteBtn, button));

        } catch (Exception exception) {
            ExceptionReporter.logException(exception, false);

            // Any failure during setup closes the dialog instead of leaving it partly filled.
            dismiss();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The location, colour state and airport name are released when the fragment is destroyed;
        // later callbacks that read them would find null.
        colorStates = null;
        location = null;
        departureAirport = null;
    }
}
