/*
 * Abstract dialog base for transport detail screens that fills a layout from one transport JSON
 * object. Subclasses call the static bind helpers on their inflated view for dates, duration,
 * comments, COVID amenities and the traveller table. bindTravellers must run before
 * bindOtherTravellers, because it clears the table and adds the single header row. onCreate caches
 * colour channels, onViewCreated finds the toolbar buttons, and onDestroy drops them.
 * openRideShare asks for a location, and onLocationFound turns the answer into a ride-share URL
 * that ends at the stored location field.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.ActivityNavigator;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.cdn.Urls;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.poi.PoiDetailHelper;
import com.velbevik.view.fragment.travel.amenity.AmenityFragment;
import com.velbevik.view.web.HtmlHelper;

import com.tahiti.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public abstract class TransportInfoFragment extends DialogHelper
{

    /**
     * Pressed, then not-enabled (a negative attribute means the state is absent), then the empty
     * set, which matches any state. In a ColorStateList the empty set must stay last so it acts as
     * the fallback.
     */
    protected int[][] colorStates = { {android.R.attr.state_pressed}, {-android.R.attr.state_enabled}, {} };
    /**
     * These channel and colour values are filled in onCreate and are meaningless before it runs.
     */
    protected int shadowRed, shadowGreen, shadowBlue, iconRed, iconGreen, iconBlue, pressedColor, lightGreyColor, darkGreyColor;
    protected TextView backButton, editButton, shareButton, deleteButton;
    /**
     * Destination for the ride-share link. It must be set before openRideShare is called, because
     * onLocationFound reads it as the drop-off point.
     */
    protected Location location;

    /**
     * Runs from onViewCreated. A layout may omit the share or delete button, leaving that field
     * null, which updateButtonColors checks for. The edit button is hidden whenever the layout has
     * one.
     */
    protected void bindViews(@NonNull View frag)
    {
        frag.findViewById(R.id.backBtn).setOnClickListener(new ClickForwarder(this));
        backButton = (TextView) frag.findViewById(R.id.backBtn);
        shareButton = (TextView) frag.findViewById(R.id.shareBtn);
        editButton = (TextView) frag.findViewById(R.id.editBtn);
        if (editButton != null)
            editButton.setVisibility(View.GONE);
        deleteButton = (TextView) frag.findViewById(R.id.deleteBtn);
    }
    
    /**
     * Returns whether the comments are shown.
     */
    protected static boolean bindComments(View parent, JSONObject transportJson)
    {
        boolean hasComments = true;
        final String userComments = transportJson.optString("comments");
        
        // Bind the comments
        if (!TextUtils2.isBlank(userComments))
        {
            parent.findViewById(R.id.commentsTV).setVisibility(View.VISIBLE);
            ((TextView)parent.findViewById(R.id.commentsTV)).setText(userComments);
            hasComments = true;
        }
        else
        {
            // Layouts with a comments_ll wrapper hide the whole wrapper so no empty label or
            // spacing remains. Layouts without one fall back to hiding just the text view.
            View commentsContainer = parent.findViewById(R.id.comments_ll);
            if (commentsContainer != null)
                commentsContainer.setVisibility(View.GONE);
            else
                parent.findViewById(R.id.commentsTV).setVisibility(View.GONE);
            hasComments = false;
        }
        
        return hasComments;
    }

    /**
     * Always adds the header and the current user's row, even when user_infos is missing.
     * showMoreInfo decides whether rows may offer the more-info link.
     */
    protected static void bindTravellers(boolean showMoreInfo, @Nullable String title, JSONObject transportJson, View parent, Context context, FragmentManager fragmentManager)
    {
        boolean isFlightOrHelo = isAirTransport(transportJson);
        TableLayout rlTraveller = (TableLayout)parent.findViewById(R.id.travelerContainerTableLayout);
        rlTraveller.setVisibility(View.VISIBLE);
        // Clearing first keeps repeated binds from stacking rows, and leaves the table empty so
        // the following header call adds exactly one header.
        rlTraveller.removeAllViews();

        JSONObject userInfo = transportJson.optJSONObject("user_infos");
        addTravellerHeader(context, isFlightOrHelo, rlTraveller);
        View dataView = createTravellerRow(true, showMoreInfo, isFlightOrHelo, userInfo, title, fragmentManager, context);
        rlTraveller.addView(dataView);

        // Baggage, benefits and cancellation text are bound only when user_infos exists and has at
        // least one key.
        if (userInfo != null && userInfo.length() > 0)
        {
            String baggageAllowance = userInfo.optString("baggage_allowance");
            String benefits = userInfo.optString("benefits");
            String cancellationConditions = userInfo.optString("cancellation_conditions");

            PoiDetailHelper.bindBaggageInfo(baggageAllowance, benefits, cancellationConditions, parent);
        }
    }

    /**
     * Case-insensitive match against four type names. For example, "plane" gives true and "Train"
     * gives false. A missing key makes optString return "", which gives false.
     */
    private static boolean isAirTransport(JSONObject transportJson)
    {
        String transportType = transportJson.optString("transport_type");
        return "Plane".equalsIgnoreCase(transportType) || "Helicopter".equalsIgnoreCase(transportType) || "Private Flight".equalsIgnoreCase(transportType) || "Sea Plane".equalsIgnoreCase(transportType);
    }

    /**
     * The header is added only to an empty table, so calling this from both bindTravellers and
     * bindOtherTravellers still yields a single header. Non-air transports hide the seat column
     * title to match rows whose seat cell is hidden.
     */
    private static void addTravellerHeader(Context context, boolean isFlightOrHelo, TableLayout rlTraveller)
    {
        if (rlTraveller.getChildCount() == 0)
        {
            View headerView = View.inflate(context, R.layout.voyage_transport_flight_traveller_items_header, null);
            if(!isFlightOrHelo)
            {
                headerView.findViewById(R.id.seatTitleTV).setVisibility(View.GONE);
            }
            rlTraveller.addView(headerView);
        }
    }

    /**
     * Each call inflates a fresh row, choosing the flight or the plain layout by isFlightOrHelo.
     * For isSelf the name cell is filled from the stored TravelerInfo rather than from userInfo.
     * For other travellers it comes from first_name and last_name, and a null userInfo leaves it
     * unset.
     */
    private static View createTravellerRow(boolean isSelf, boolean isEditable, boolean isFlightOrHelo, @Nullable JSONObject userInfo, String title, FragmentManager fragmentManager, Context context)
    {
        View dataView = View.inflate(context, isFlightOrHelo ? R.layout.voyage_transport_flight_traveller_items_flight_row : R.layout.voyage_transport_flight_traveller_items_row, null);

        // If this is about myself, then take informations from settings page
        if (isSelf)
        {
            TravelerInfo info = AppSettings.getInstance(context).getUserInfo(context);
            ((TextView)dataView.findViewById(R.id.travelerNameValueTV)).setText(String.format("%s %s", info.getDateOfBirth(context), info.getPhoneNumber(context)));
        }
        else if (userInfo != null)
            ((TextView)dataView.findViewById(R.id.travelerNameValueTV)).setText(String.format("%s %s", userInfo.optString("first_name"), userInfo.optString("last_name")));

        // Bind the seat number
        String seatNumberValue = userInfo != null ? TextUtils2.emptyIfNull(userInfo.optString("seat_number")) : "";
        // A seat number is shown when present. Air transport without one shows "-" to keep the
        // seat column filled. Other transports hide the cell, matching their header.
        if (!TextUtils2.isBlank(seatNumberValue))
            ((TextView)dataView.findViewById(R.id.seatRefTV)).setText(seatNumberValue);
        else if (isFlightOrHelo)
            ((TextView)dataView.findViewById(R.id.seatRefTV)).setText("-");
        else
            dataView.findViewById(R.id.seatRefTV).setVisibility(View.GONE);

        // Hide more info view
        View moreInfoContainer = dataView.findViewById(R.id.moreInfoContainerLL);
        // Both the container and the link start hidden and are shown only when the check below
        // passes.
        moreInfoContainer.setVisibility(View.GONE);
        TextView seeDetailTV = (TextView) dataView.findViewById(R.id.seeDetailTravellerTV);
        seeDetailTV.setVisibility(View.GONE);
        // isEditable receives the caller's showMoreInfo. For example, a train traveller with only
        // transport_class gets no link, because hasTicketDetails counts the class only for air
        // transport.
        if (isEditable && hasTicketDetails(userInfo, isFlightOrHelo))
        {
            seeDetailTV.setVisibility(View.VISIBLE);

            // Bind the more info
            seeDetailTV.setText(CommonUtils.fromHtmlWithTabs(HtmlHelper.underline(context.getString(R.string.More_info)), false, null));

            moreInfoContainer.setVisibility(View.VISIBLE);

            // Bind the click
            moreInfoContainer.setOnClickListener(new MapAddressClickListener(isSelf, userInfo, title, fragmentManager));
        }

        // The seating class is shown on its own row for non-air transports only
        if (!isFlightOrHelo)
        {
            // For non-air transport the class has its own cell here. For air transport it only
            // counts toward hasTicketDetails.
            String userSeatingClassValue = getTransportClass(userInfo);
            if (!TextUtils2.isBlank(userSeatingClassValue))
                ((TextView)dataView.findViewById(R.id.classRefTV)).setText(userSeatingClassValue);
            else
                dataView.findViewById(R.id.classRefTV).setVisibility(View.GONE);
        }

        return dataView;
    }

    /**
     * Returns true at the first non-blank value among e_ticket, frequent_flyer_number and, for air
     * transport only, transport_class. A null userInfo gives false. For example,
     * {"e_ticket":"","frequent_flyer_number":"AB123"} returns true at the second check.
     */
    protected static boolean hasTicketDetails(@Nullable JSONObject userInfo, boolean isFlightOrHelo)
    {
        String codeValue;
        if (userInfo != null)
        {
            codeValue = TextUtils2.emptyIfNull(userInfo.optString("e_ticket"));
            if (!TextUtils2.isBlank(codeValue))
                return true;
    
            String frequentFlyerValue = TextUtils2.emptyIfNull(userInfo.optString("frequent_flyer_number"));
            if (!TextUtils2.isBlank(frequentFlyerValue))
                return true;
    
            if (isFlightOrHelo)
            {
                String userSeatingClassValue = TextUtils2.emptyIfNull(userInfo.optString("transport_class"));
                return !TextUtils2.isBlank(userSeatingClassValue);
            }
        }
        
        return false;
    }

    /**
     * Gives "" for a null userInfo. org.json's optString also returns "" for a missing key, so
     * callers test the result only with isBlank.
     */
    protected static String getTransportClass(@Nullable JSONObject userInfo)
    {
        String userSeatingClassValue = "";
        if (userInfo != null)
            userSeatingClassValue = userInfo.optString("transport_class");
        return userSeatingClassValue;
    }

    /**
     * transportJson-style input: isAirTransport reads transport_type from this same object. Each
     * entry in other_user_infos gets a row built with isSelf false and a null title. A missing or
     * empty array adds nothing.
     */
    protected static void bindOtherTravellers(boolean showMoreInfo, JSONObject userJson, View parent, Context context, FragmentManager fragmentManager)
    {
        JSONArray otherTravellers = userJson.optJSONArray("other_user_infos");
        TableLayout rlTraveller = (TableLayout)parent.findViewById(R.id.travelerContainerTableLayout);
        boolean isFlightOrHelo = isAirTransport(userJson);
        for (int i = 0; otherTravellers != null && i < otherTravellers.length(); i++)
        {
            // When bindTravellers has already run, the table is not empty and this adds no second
            // header. Called on its own, it supplies the header.
            if (0 == i)
            {
                addTravellerHeader(context, isFlightOrHelo, rlTraveller);
            }

            // An entry that is not an object becomes null, which yields a row with no name and no
            // details.
            JSONObject otherTraveller = otherTravellers.optJSONObject(i);

            View dataView = createTravellerRow(false, showMoreInfo, isFlightOrHelo, otherTraveller, null, fragmentManager, context);
            rlTraveller.addView(dataView);
        }
    }

    protected static void bindDuration(View parent, JSONObject transportJson, Context context)
    {
        // transport_duration is in seconds and is multiplied by 1000 for the formatter. For
        // example, 9000 s is passed on as 9,000,000 ms.
        long transportDuration = transportJson.optLong("transport_duration");

        // The duration is shown only when it is positive and both ends agree on having a time,
        // either both true or both false. A mix of one timed and one date-only end hides it.
        if (transportDuration > 0 && ((transportJson.optBoolean("departure_has_time") && transportJson.optBoolean("arrival_has_time")) || (!transportJson.optBoolean("departure_has_time") && !transportJson.optBoolean("arrival_has_time"))))
        {
            ((TextView)parent.findViewById(R.id.transportDurationRefTV)).setText(LocalDateFormats.formatDurationDhms(transportDuration * 1000, context).trim());
        }
        else
            parent.findViewById(R.id.transportDurationRefTV).setVisibility(View.GONE);
    }

    /**
     * The arrival counterpart of bindDeparture, using the same formats and branches.
     */
    protected static void bindArrival(JSONObject transportJson, View parent)
    {
        Context ctx = parent.getContext();

        SimpleDateFormat dateTimeFormat = IsoDateFormats.newDateTimeFormat();
        DateFormat dateArrivalFormat = LocalDateFormats.dateTimeFormatNoYear(ctx);
        DateFormat dateOnlyFormat = LocalDateFormats.dayMonthFormat(ctx);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, AppSettings.getLocale(ctx));

        try
        {
            // dateArrival stays -1 unless the arrival text is non-blank or the arrival is flagged
            // as timed. With -1 neither branch below runs, and the view keeps its layout
            // visibility.
            long dateArrival = -1;
            if (!TextUtils2.isBlank(transportJson.optString("arrival")) || transportJson.optBoolean("arrival_has_time"))
                dateArrival = dateTimeFormat.parse(transportJson.optString("arrival")).getTime();
            TextView arrivalDate = (TextView)parent.findViewById(R.id.dateArrivalTV);

            // When a timed arrival has an estimate, the original time appears in the "was" line as
            // a short time, and the main line shows the estimate without the year. Otherwise the
            // main line shows the original.
            if (transportJson.optBoolean("arrival_has_time") && dateArrival > 0)
            {
                String estimatedArrivalStr = transportJson.optString("estimated_arrival");
                if (!TextUtils2.isBlank(estimatedArrivalStr))
                {
                    parent.findViewById(R.id.wasDateArrivalTV).setVisibility(View.VISIBLE);
                    ((TextView)parent.findViewById(R.id.wasDateArrivalTV)).setText(ctx.getString(R.string.was_STRING, timeFormat.format(dateArrival)));
                    long estimatedArrival = dateTimeFormat.parse(estimatedArrivalStr).getTime();
                    arrivalDate.setText(dateArrivalFormat.format( estimatedArrival));
                    arrivalDate.setVisibility(View.VISIBLE);
                }
                else
                {
                    arrivalDate.setText(dateArrivalFormat.format(dateArrival));
                    arrivalDate.setVisibility(View.VISIBLE);
                }

            }
            else if (dateArrival > 0)
            {
                // Date-only arrivals use the day-month format, so no time of day appears.
                arrivalDate.setText(dateOnlyFormat.format(dateArrival));
                arrivalDate.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            // Any parse failure is logged and ends binding at that point, so the "was" line may
            // already be visible while the main date is not yet set.
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Shows the COVID info button only when user_transport_amenities.amenity_covids is an array
     * with at least one element, and wires it to open that array.
     */
    protected static void bindCovidInfo(View parent, JSONObject transportJson, FragmentManager fragmentManager)
    {
        View checkOutCovidInfoBtn = parent.findViewById(R.id.checkOutCovidInfoBtn);
        // Hiding first means every early return below leaves the button hidden instead of keeping
        // an earlier state.
        checkOutCovidInfoBtn.setVisibility(View.GONE);

        if (!transportJson.has("user_transport_amenities"))
            return;

        JSONObject userTransportAmenities = transportJson.optJSONObject("user_transport_amenities");
        if (userTransportAmenities == null)
            return;
        if (!userTransportAmenities.has("amenity_covids"))
            return;


        JSONArray amenityCovids = userTransportAmenities.optJSONArray("amenity_covids");
        if(amenityCovids == null || amenityCovids.length()== 0)
            return;

        checkOutCovidInfoBtn.setVisibility(View.VISIBLE);
        checkOutCovidInfoBtn.setOnClickListener(new TravelDialogClickListener(amenityCovids, fragmentManager));
    }

    /**
     * Uses the same logic as bindArrival, except that the departure is always parsed.
     */
    protected static void bindDeparture(JSONObject transportJson, View parent)
    {
        Context ctx = parent.getContext();

        SimpleDateFormat dateTimeFormat = IsoDateFormats.newDateTimeFormat();
        DateFormat dateDepartureFormat = LocalDateFormats.dateTimeFormatNoYear(ctx);
        DateFormat dateOnlyFormat = LocalDateFormats.dayMonthFormat(ctx);
        DateFormat timeFormat = DateFormat.getTimeInstance(DateFormat.SHORT, AppSettings.getLocale(ctx));

        try
        {
            // Because the departure is parsed unconditionally, a blank or malformed value throws
            // here, is logged, and leaves every departure view untouched.
            long dateDeparture = dateTimeFormat.parse(transportJson.optString("departure")).getTime();
            TextView departureDate = (TextView) parent.findViewById(R.id.dateDepartureTV);

            if(transportJson.optBoolean("departure_has_time") && dateDeparture > 0)
            {
                String estimatedDepartureStr = transportJson.optString("estimated_departure");
                if(!TextUtils2.isBlank(estimatedDepartureStr))
                {
                    parent.findViewById(R.id.wasDateDepartureTV).setVisibility(View.VISIBLE);
                    ((TextView)parent.findViewById(R.id.wasDateDepartureTV)).setText(ctx.getString(R.string.was_STRING, timeFormat.format(dateDeparture)));
                    long estimatedDeparture = dateTimeFormat.parse(estimatedDepartureStr).getTime();
                    departureDate.setText(dateDepartureFormat.format(estimatedDeparture));
                    departureDate.setVisibility(View.VISIBLE);
                }
                else
                {
                    departureDate.setText(dateDepartureFormat.format(dateDeparture));
                    departureDate.setVisibility(View.VISIBLE);
                }
            }
            else if(dateDeparture > 0)
            {
                departureDate.setText(dateOnlyFormat.format(dateDeparture));
                departureDate.setVisibility(View.VISIBLE);
            }
        }
        catch (Exception e)
        {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Joins the base URL, the app locale's language code and the IATA code. With language "en" and
     * "CDG" the path ends in "/en/manage/risk_management/airport_safety_measures/CDG".
     */
    protected static String getAirportSafetyUrl(String iata, Context ctx)
    {
        return String.format(ImageUrls.locale, "%s/%s/manage/risk_management/airport_safety_measures/%s",
                Urls.webBaseUrl, AppSettings.getLocale(ctx).getLanguage(), iata);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Context ctx = getContext();
        int fullColor = ContextCompat.getColor(getContext(), R.color.darkGreyColor_shadow);
        // Splits a packed ARGB int into 0–255 channels and drops alpha. For example, 0xFF336699
        // gives red 51, green 102 and blue 153.
        shadowRed = (fullColor >> 16) & 0xFF;
        shadowGreen = (fullColor >> 8) & 0xFF;
        shadowBlue = (fullColor >> 0) & 0xFF;
        fullColor = ContextCompat.getColor(ctx, R.color.bottomBarTextIconColor);
        iconRed = (fullColor >> 16) & 0xFF;
        iconGreen = (fullColor >> 8) & 0xFF;
        iconBlue = (fullColor >> 0) & 0xFF;
        pressedColor = ContextCompat.getColor(ctx, R.color.bottomBarTextIconColor_pressed);
        
        lightGreyColor = ContextCompat.getColor(ctx, R.color.ultraLightGreyColor);
        darkGreyColor = ContextCompat.getColor(ctx, R.color.darkGreyColor);
    }

    @Override
    public void onViewCreated(View frag, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(frag, savedInstanceState);

        bindViews(frag);
    }
    
    /**
     * Copies the back button's full ColorStateList to the share and delete buttons. It needs
     * bindViews to have run, since backButton is used without a null check.
     */
    protected void updateButtonColors()
    {
        ColorStateList styleColor = backButton.getTextColors();
        if (deleteButton != null)
            deleteButton.setTextColor(styleColor);
        if (shareButton != null)
            shareButton.setTextColor(styleColor);
    }
    
    /**
     * Clears view references so the destroyed fragment no longer holds onto its views. location is
     * cleared too, so it must be set again before any further ride-share request.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        backButton = null;
        editButton = null;
        shareButton = null;
        deleteButton = null;
        colorStates = null;
        location = null;
    }
    
    @Override
    public void onLocationFound(int requestId, Location location)
    {
        super.onLocationFound(requestId, location);
        // Only request id 787 is handled here, matching the id that openRideShare passes.
        if (requestId == 787)
        {
            Location formerLoc = this.location;
            // The device's fresh location becomes the pickup and the stored location field becomes
            // the destination. Each %f prints six decimals, so 48.8566 becomes 48.856600.
            String url = String.format(
                    ImageUrls.locale,
                    "https://lyft.com/ride?id=lyft&pickup[latitude]=%f&pickup[longitude]=%f&destination[latitude]=%f&destination[longitude]=%f",
                    location.getLatitude(), location.getLongitude(),
                    formerLoc.getLatitude(), formerLoc.getLongitude());
            ActivityNavigator.openUrlWithIntent(url, getActivity());
        }
    }

    /**
     * The result arrives later through onLocationFound, not as a return value.
     */
    protected final void openRideShare()
    {
        requestLocation(787, true, false, true);
    }

    // Opens the detail screen of a traveller from its JSON
    static void openTravellerDetail(boolean isSelf, JSONObject userInfo, String title, FragmentManager fragmentManager)
    {
        // The JSON is serialized to a string at this point, so later changes to userInfo do not
        // reach the dialog.
        ReservationInfoDialog.show(isSelf, userInfo.toString(), title, fragmentManager);
    }

    // Opens the COVID amenities of the transport
    static void openCovidAmenities(JSONArray amenityCovids, FragmentManager fragmentManager)
    {
        AmenityFragment.showAmenityList(amenityCovids, fragmentManager);
    }

    // Back button handler
    static void closeFromBackButton(TransportInfoFragment fragment)
    {
        // MapManager.touch is called before the fragment is dismissed.
        MapManager.touch();
        fragment.dismiss();
    }
}
