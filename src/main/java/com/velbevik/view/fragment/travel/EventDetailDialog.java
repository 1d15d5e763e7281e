/*
 * A full-screen dialog shows one trip event from a JSON message: its title, date range, venue,
 * address, map and route buttons, contact actions and note. showDialog puts the JSON in the
 * arguments, and onViewCreated parses it, filling or hiding each section and wiring the
 * click-listener classes of this package to its buttons. Edit and delete appear only when the
 * event's hk_and_creator_id matches the current user's position value. A successful delete goes
 * through onSaveStarted, which notifies the parent fragment or activity and dismisses. The route
 * button relies on eventLocation and eventName, which are set when the coordinates are valid and
 * cleared in onDestroy.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.api.Client;
import com.velbevik.dao.MapDao;
import com.velbevik.helpers.VoyageSync;
import com.velbevik.http.HttpResponse;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.CoordinateValidator;
import com.velbevik.util.UrlUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.travel.additem.AddTravelItemFragment;
import com.velbevik.view.travel.menu.VoyageItemsAdapter;
import com.tahiti.R;

import org.json.JSONObject;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class EventDetailDialog extends TransportInfoFragment implements AddTravelItemFragment.TravelItemListener {


    /**
     * The event's coordinates, set only when latitude and longitude pass CoordinateValidator;
     * onLocationFound uses them as the route destination.
     */
    private Location eventLocation;
    /**
     * Package-visible so MapClickListener can read it at click time as the map title; set together
     * with eventLocation.
     */
    String eventName;


    /**
     * Calls presentFragment with the same class-name tag later used to show the dialog. It then
     * shows a new full-screen instance whose arguments carry the JSON under mess, with from_edit
     * false, and returns that instance to the caller.
     */
    public static EventDetailDialog showDialog(String messageJson, FragmentManager fm) {
        presentFragment(fm, EventDetailDialog.class.toString());
        EventDetailDialog customDialog = new EventDetailDialog();
        customDialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle b = new Bundle();
        b.putString("mess", messageJson);
        b.putBoolean("from_edit", false);
        customDialog.setArguments(b);

        customDialog.show(fm, EventDetailDialog.class.toString());
        return customDialog;
    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the shared transport layout; onViewCreated then hides every section the event
        // has no data for.
        return inflater.inflate(R.layout.voyage_transport_travel_activity_dialog, container);
    }

    @Override
    public final void onSaveStarted(String itemtype) {
        // The parent fragment takes precedence over the activity. If neither implements the
        // listener, nobody is notified, but the dialog still dismisses.
        if (getParentFragment() instanceof AddTravelItemFragment.TravelItemListener) {
            ((AddTravelItemFragment.TravelItemListener) getParentFragment()).onSaveStarted(itemtype);
        } else if (getActivity() instanceof AddTravelItemFragment.TravelItemListener) {
            ((AddTravelItemFragment.TravelItemListener) getActivity()).onSaveStarted(itemtype);
        }
        dismiss();
    }

    /**
     * Left empty: this dialog acts only on onSaveStarted.
     */
    @Override
    public final void onSaveFinished(String itemtype) {
    }

    @Override
    public final void onSaveComplete() {

    }

    @Override
    public final void onLocationFound(int reqId, Location mostAccurateLocation) {
        // The superclass handles every location result first, whatever the request id.
        super.onLocationFound(reqId, mostAccurateLocation);
        // 305: the user's location was requested for the route to the event
        if (reqId == 305) {
            // eventLocation and eventName are set only when the event has valid coordinates, and only
            // then is the route button wired to request id 305.
            ActivityNavigator.openCustomTab(MapDao.directionsUrl(mostAccurateLocation, eventLocation, eventName), (BaseMtripActivity) getActivity());
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Any exception while parsing or binding is logged without the second flag set, and the
        // sections not yet reached stay as inflated.
        try {
            String messageJson = getArguments().getString("mess");
            JSONObject json = new JSONObject(messageJson);
            // If activities is absent, activity is null and the first access to it throws. Edit
            // and delete are already hidden by then, and the outer catch logs it.
            JSONObject activity = json.optJSONObject("activities");
            // Edit and all delete controls start hidden, and only the creator check below can show
            // them.
            editButton.setVisibility(View.GONE);
            deleteButton.setVisibility(View.GONE);
            com.velbevik.view.component.police.WaitingButton waitingDeleteBtn = (com.velbevik.view.component.police.WaitingButton) view.findViewById(R.id.waitingDeleteBtn);
            waitingDeleteBtn.setVisibility(View.GONE);
            String activity_type = activity.optString("activity_type");

            final Context context = this.getContext();
            // The has() check matters because optInt returns 0 for a missing key, which would
            // otherwise match a user whose position is 0. On a mismatch no edit listener or delete
            // task is attached.
            if (json.has("hk_and_creator_id") && (json.optInt("hk_and_creator_id") == AppSettings.getInstance(context).getUserInfo(context).position)) {
                editButton.setVisibility(View.VISIBLE);
                deleteButton.setVisibility(View.VISIBLE);
                waitingDeleteBtn.setVisibility(View.VISIBLE);
                editButton.setOnClickListener(new DestinationFileCleaner(this, activity_type, messageJson));

                // isReady returns true unconditionally. onPreExecute disables deleteButton while
                // the delete call runs, and onResult re-enables it only on failure.
                waitingDeleteBtn.setWaitingTask(new WaitingButton.WaitingTask() {
                    @Override
                    public boolean isReady() {
                        return true;
                    }

                    @Override
                    public void onPreExecute() {
                        deleteButton.setEnabled(false);
                    }

                    // Returns the delete call's response, or null when it fails before one. The
                    // voyage is refreshed only when the delete call returns something, and failures
                    // are logged.
                    @Override
                    public Object doInBackground() {
                        Object voyage = null;
                        try {
                            // optInt gives 0 when voyage_id or id is missing, and that 0 goes to
                            // the delete call and the refresh unchanged.
                            int voyageId = json.optInt("voyage_id");
                            voyage = Client.deleteActivity(voyageId, activity.optInt("id"), context);
                            if (voyage != null) {
                                VoyageSync.refreshVoyage(voyageId, false, (BaseMtripActivity) getActivity());
                            }

                        } catch (Exception e) {
                            ExceptionReporter.logException(e, true);
                        }
                        return voyage;
                    }


                    @Override
                    public boolean onResult(Object ob) {
                        // Skipped once the activity is gone. A failed delete re-enables the delete
                        // button. Otherwise onSaveStarted notifies the listener and dismisses the dialog.
                        if (isActivityGone()) return false;
                        if (!HttpResponse.isSuccessResponse((HttpResponse) ob)) {
                            deleteButton.setEnabled(true);
                            return false;
                        }
                        deleteButton.setEnabled(false);
                        onSaveStarted(activity_type);
                        return false;
                    }
                });
            }

            TextView titleTV = (TextView) view.findViewById(R.id.titleTV);
            // A blank or missing name shows the localized New_event string instead.
            titleTV.setText(TextUtils2.defaultIfBlank(activity.optString("name"), getString(R.string.New_event)));


            TextView dateTV = (TextView) view.findViewById(R.id.dateTV);

            // -1 means "not parsed". A missing or unparsable start_date leaves both at -1, so no
            // date is shown. A bad end_date alone leaves endMillis at -1, and only the start is shown.
            long startMillis = -1;
            long endMillis = -1;

            try {
                // Both dates use the ISO date-time pattern. A missing field becomes an empty
                // string through optString, which fails to parse and lands in the catch.
                SimpleDateFormat sdf = IsoDateFormats.newDateTimeFormat();

                startMillis = sdf.parse(activity.optString("start_date")).getTime();
                endMillis = sdf.parse(activity.optString("end_date")).getTime();
            } catch (ParseException e1) {
            }

            // The month-day format covers the date part, and the locale's short time format covers
            // the clock part.
            DateFormat dateFormat = LocalDateFormats.monthDayFormat(context);
            DateFormat dateFormatPref = SimpleDateFormat.getTimeInstance(SimpleDateFormat.SHORT, com.velbevik.tools.AppSettings.getLocale(context));


            // A range needs two parsed and distinct times. For example, start 10:00 and end 12:00
            // go to setRangeText, while a start equal to its end falls to the single date-and-time
            // branch.
            if (startMillis > 0 && endMillis > 0 && startMillis != endMillis) {
                VoyageItemsAdapter.setRangeText(startMillis, endMillis, dateFormat, true, dateFormatPref, dateTV);
            } else if (startMillis > 0) {
                dateTV.setText(String.format("%s, %s ", VoyageItemsAdapter.formatDate(startMillis, dateFormat), dateFormatPref.format(startMillis)));

            }


            // This flag is true if a venue, an address or valid coordinates exist, and it decides
            // whether the route section is visible.
            boolean showRoute = false;

            String venue = activity.optString("venue");
            if (!TextUtils2.isBlank(venue)) {
                TextView venueTV = (TextView) view.findViewById(R.id.venueTV);
                venueTV.setText(venue);
                showRoute = true;
            } else {
                view.findViewById(R.id.venueLL).setVisibility(View.GONE);
            }

            String address = activity.optString("address");
            if (!TextUtils2.isBlank(address)) {
                view.findViewById(R.id.contactInfoInc).setVisibility(View.VISIBLE);
                TextView contactInfoTV = (TextView) view.findViewById(R.id.contactInfo);
                contactInfoTV.setText(address);
                showRoute = true;
            } else {
                view.findViewById(R.id.contactInfoInc).setVisibility(View.GONE);
            }

            // optDouble yields NaN for a missing or non-numeric value; CoordinateValidator alone
            // decides whether such a pair counts as valid.
            double lat = activity.optDouble("latitude");
            double lng = activity.optDouble("longitude");


            if (CoordinateValidator.isValidCoordinate(lat, lng)) {
                // Kept for onLocationFound, which builds the directions URL from the user's
                // position to this point once the route button's location request returns.
                eventLocation = org.mapsforge.geo.GeoPoint.createLocation(lat, lng);
                eventName = activity.optString("name");
                showRoute = true;
                view.findViewById(R.id.mapRouteBtn).setOnClickListener(new EventRouteClickListener(EventDetailDialog.this));
                view.findViewById(R.id.mapBtn).setOnClickListener(new MapClickListener(EventDetailDialog.this, lat, lng, activity_type));
            } else {
                view.findViewById(R.id.mapLL).setVisibility(View.GONE);
            }

            // The section stays visible when any one of venue, address or map data is present.
            view.findViewById(R.id.routeSectionLL).setVisibility(showRoute ? View.VISIBLE : View.GONE);

            // The same flag is reset and reused to track whether any contact action (phone,
            // website or email) exists, which decides the contact section's visibility.
            showRoute = false;

            String phone = activity.optString("phone");
            if (!TextUtils2.isBlank(phone)) {
                view.findViewById(R.id.callBtn).setVisibility(View.VISIBLE);
                TextView callPhoneTV = (TextView) view.findViewById(R.id.visitCallTitleTV);
                callPhoneTV.setText(phone);
                view.findViewById(R.id.callBtn).setOnClickListener(new CallClickListener(EventDetailDialog.this, phone));
                showRoute = true;
            } else {
                view.findViewById(R.id.callBtn).setVisibility(View.GONE);
            }

            // The http scheme is added before the blank check. The host is always shown as the
            // title, but the button gets a click listener here only when the full URL passes
            // isValidUrl.
            String website = UrlUtil.withHttpScheme(activity.optString("website"));
            String titleWebSite = null;
            if (!TextUtils2.isBlank(website)) {
                view.findViewById(R.id.visitWebSiteBtn).setVisibility(View.VISIBLE);
                TextView visitWebsiteTitleTV = (TextView) view.findViewById(R.id.visitWebsiteTitleTV);
                titleWebSite = UrlUtil.extractHost(website, true);
                visitWebsiteTitleTV.setText(titleWebSite);
                if (UrlUtil.isValidUrl(website)) {
                    view.findViewById(R.id.visitWebSiteBtn).setOnClickListener(new WebsiteClickListener(EventDetailDialog.this, website));
                }
                showRoute = true;
            } else {
                view.findViewById(R.id.visitWebSiteBtn).setVisibility(View.GONE);
            }

            String email = activity.optString("email");
            if (!TextUtils2.isBlank(email)) {
                view.findViewById(R.id.sendMailBtn).setVisibility(View.VISIBLE);
                TextView visitEmailTitleTV = (TextView) view.findViewById(R.id.visitEmailTitleTV);
                visitEmailTitleTV.setText(email);
                view.findViewById(R.id.sendMailBtn).setOnClickListener(new EmailClickListener(EventDetailDialog.this, email));
                showRoute = true;
            } else {
                view.findViewById(R.id.sendMailBtn).setVisibility(View.GONE);
            }

            view.findViewById(R.id.contactSectionLL).setVisibility(showRoute ? View.VISIBLE : View.GONE);


            // A blank or missing comment hides the whole note block.
            String comment = activity.optString("comment");
            if (!TextUtils2.isBlank(comment)) {
                view.findViewById(R.id.noteLL).setVisibility(View.VISIBLE);
                TextView noteTV = (TextView) view.findViewById(R.id.noteTV);
                noteTV.setText(comment);
            } else {
                view.findViewById(R.id.noteLL).setVisibility(View.GONE);
            }


        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        eventName = null;
        eventLocation = null;
    }
}
