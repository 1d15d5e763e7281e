/*
 * Shows a flight's amenities in a centered recycler dialog. show serializes the flight JSON into
 * the arguments under KY_DATA. loadItems parses it back into AmenityItem rows: an optional flight
 * row first, then up to six amenity rows with blank ones dropped, and it records the airline code
 * in transportIata. createAdapter binds the rows, using FlightNumberViewHolder, which also loads
 * the airline logo, for view type 2 and AmenityViewHolder for all others. The row tints come from
 * two colors resolved in onCreate.
 */
package com.velbevik.view.fragment.airportguide;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.BaseRecyclerFragment;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.recycler.adapter.BaseListAdapter;
import com.velbevik.view.fragment.recycler.adapter.BaseViewHolder;
import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.tahiti.R;

import java.util.ArrayList;

public class AmenitiesDialogFragment extends BaseRecyclerFragment {

    /**
     * Tint for the flight row and for amenities that are available or always shown. lightColor
     * tints amenities whose has_ flag is false or missing.
     */
    private int darkColor;
    private int lightColor;

    /**
     * The JSON travels as a string because a Bundle cannot hold a JSONObject; loadItems parses it
     * again.
     */
    public static void show(final org.json.JSONObject jsonObject, final FragmentManager fm) {
        DialogHelper.presentFragment(fm, AmenitiesDialogFragment.class.toString());
        final AmenitiesDialogFragment f = new AmenitiesDialogFragment();
        f.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle args = new Bundle();
        final String DATA = "KY_DATA";
        args.putString(DATA, jsonObject.toString());
        f.setArguments(args);
        f.show(fm, AmenitiesDialogFragment.class.toString());
    }

    @Override
    public void onCreate(@Nullable final Bundle bundle) {
        super.onCreate(bundle);
        final Context ctx = getContext();
        darkColor = ContextCompat.getColor(ctx, R.color.darkGreyColor);
        lightColor = ContextCompat.getColor(ctx, R.color.ultraLightGreyColor);
    }

    @Override
    public final RecyclerView.Adapter createAdapter(final Object data) {
        // Unchecked cast; data is expected to be the list that loadItems returns.
        final ArrayList<AmenityItem> items = (ArrayList<AmenityItem>) data;
        return new BaseListAdapter(items, null) {
            @Override
            public final BaseViewHolder createViewHolder(
                    final ViewGroup parent,
                    final int viewType,
                    final ItemSelectedCallback selectedCallback
            ) {
                if (viewType == 2) {
                    // transportIata is read when each holder is created, so loadItems must already
                    // have set it, and each holder keeps the code it received.
                    return new FlightNumberViewHolder(
                            LayoutInflater.from(parent.getContext()).inflate(R.layout.amenitie_flight_item, parent, false)
                            , transportIata);
                }
                return new AmenityViewHolder(
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item, parent, false)
                );
            }
        };
    }

    @Override
    public final int getLayoutId() {
        return R.layout.recycler_view_dialog_center;
    }

    /**
     * Airline IATA code taken from transport_airline.iata; it stays null until loadItems finds
     * that object.
     */
    String transportIata;

    @Override
    public final ArrayList<AmenityItem> loadItems() {
        final ArrayList<AmenityItem> amenities = new ArrayList<>();
        try {
            final Bundle args = getArguments();
            // Returns an empty list when there are no arguments or the activity is gone.
            if (null == args || isActivityGone()) {
                return amenities;
            }
            final String DATA = "KY_DATA";

            final org.json.JSONObject jsonObject = new org.json.JSONObject(args.getString(DATA));
            final String airline_company_code = "airline_code";
            final String airline_flight_number = "flight_number";
            final String airline_company = "airline_company";

            String flight_number = null;
            final String airline_code = jsonObject.optString(airline_company_code);
            final String flightno = jsonObject.optString(airline_flight_number);
            // Airline code and number are joined with a space, so "AB" and "123" give "AB 123". If
            // either one is blank, transport_number is used instead. optString returns an empty
            // string for missing keys, so only blank values need handling.
            if (!TextUtils2.isBlank(airline_code) && !TextUtils2.isBlank(flightno)) {
                flight_number = String.format("%s %s", airline_code, flightno);
            } else {
                final String transport_number = "transport_number";
                flight_number = jsonObject.optString(transport_number);
            }
            final String airline_iata = "iata";
            final String transport_airline = "transport_airline";

            final org.json.JSONObject json2 = jsonObject.optJSONObject(transport_airline);
            if (json2 != null) {
                transportIata = json2.optString(airline_iata);
            }
            // The flight row uses the four-argument constructor: its label is the airline company,
            // its subtext is the flight number, and it is always dark.
            if (!TextUtils2.isBlank(flight_number)) {
                amenities.add(new AmenityItem("f", jsonObject.optString(airline_company), darkColor, flight_number));
            }

            final String user_transport_amenities = "user_transport_amenities";
            // If user_transport_amenities is missing this is null, the next line throws, and the
            // catch returns only the flight row.
            final org.json.JSONObject amenitiesData = jsonObject.optJSONObject(user_transport_amenities);

            final String wifi_text = "wifi_text";
            String label = amenitiesData.optString(wifi_text);
            String iconKey = "f";
            // has_ flags default to false when absent, which gives the light tint.
            boolean dark = amenitiesData.optBoolean("has_wifi");
            addItem(label, amenities, iconKey, dark);

            label = amenitiesData.optString("fresh_food_text");
            iconKey = "e";
            dark = amenitiesData.optBoolean("has_fresh_food");
            addItem(label, amenities, iconKey, dark);

            label = amenitiesData.optString("power_text");
            iconKey = "h";
            dark = amenitiesData.optBoolean("has_power");
            addItem(label, amenities, iconKey, dark);

            label = amenitiesData.optString("seat_text");
            iconKey = "d";
            // Seat and layout rows have no flag and are always dark.
            dark = true;
            addItem(label, amenities, iconKey, dark);

            label = amenitiesData.optString("layout_text");
            iconKey = "a";
            dark = true;
            addItem(label, amenities, iconKey, dark);

            label = amenitiesData.optString("entertainment_text");
            iconKey = "c";
            dark = amenitiesData.optBoolean("has_entertainment");
            addItem(label, amenities, iconKey, dark);
        } catch (Exception e) {
            // Any failure is logged, and the rows built so far are returned.
            ExceptionReporter.logException(e, false);
        }
        return amenities;
    }

    /**
     * Rows with a blank label are skipped; dark chooses dark over light.
     */
    private void addItem(final String label, final ArrayList<AmenityItem> amenities, final String iconKey, final boolean dark) {
        if (!TextUtils2.isBlank(label)) {
            amenities.add(new AmenityItem(iconKey, label, dark ? darkColor : lightColor));
        }
    }

    /**
     * One row of the list. iconKey is shown as text in the amenities font, label is the main text,
     * and color tints both. hasSubtext is true only when the row is built with the subtext
     * constructor.
     */
    public static final class AmenityItem {
        int color;
        boolean hasSubtext;
        String subtext;
        String iconKey;
        String label;

        public AmenityItem(final String iconKey, final String label, final int color) {
            this.iconKey = iconKey;
            this.label = label;
            this.color = color;
            this.hasSubtext = false;
        }

        public AmenityItem(final String iconKey, final String label, final int color, final String subtext) {
            this.iconKey = iconKey;
            this.label = label;
            this.color = color;
            this.subtext = subtext;
            this.hasSubtext = true;
        }

    }

    static class AmenityViewHolder extends BaseViewHolder<AmenityItem> {
        protected final TextView iconView;
        private final TextView textView;

        /**
         * The icon view uses the amenities font, so the iconKey string is rendered in it.
         */
        public AmenityViewHolder(final View itemView) {
            super(itemView, null);
            iconView = (TextView) itemView.findViewById(R.id.iconITV);
            iconView.setTypeface(Typefaces.getFlightAmenitiesFont(itemView.getContext()));
            textView = (TextView) itemView.findViewById(R.id.itemBtn1);
        }

        @Override
        public void setItem(final AmenityItem item) {
            super.setItem(item);
            // A null item leaves the recycled views showing their previous content.
            if (null != item) {
                iconView.setTextColor(item.color);
                iconView.setText(item.iconKey);

                textView.setTextColor(item.color);
                textView.setText(item.label);
            }
        }
    }

    static final class FlightNumberViewHolder extends AmenityViewHolder {
        final ImageViewWithCallBack airlineIconView;
        private final String airlineCode;
        private final TextView flightNumberView;

        /**
         * The logo starts hidden and replaces the font icon only after it loads; on failure the
         * font icon is shown again. INVISIBLE keeps the icon's space in the layout while the logo
         * shows.
         */
        public FlightNumberViewHolder(final View itemView, final String airlineIata) {
            super(itemView);
            flightNumberView = (TextView) itemView.findViewById(R.id.flightNumberTv);
            airlineIconView = (ImageViewWithCallBack) itemView.findViewById(R.id.airlineIconIV);
            airlineCode = airlineIata;
            airlineIconView.setVisibility(View.GONE);

            airlineIconView.setImageCallBack(new ImageLoadCallback() {

                @Override
                public final void onLoadSuccess() {
                    airlineIconView.setVisibility(View.VISIBLE);
                    iconView.setVisibility(View.INVISIBLE);
                }

                @Override
                public final boolean onLoadFailure() {
                    airlineIconView.setVisibility(View.GONE);
                    iconView.setVisibility(View.VISIBLE);
                    return false;
                }
            });
        }

        /**
         * Shows the subtext, which is the flight number, in its own view with the row color, then
         * loads the logo for the airline code fixed at construction.
         */
        @Override
        public final void setItem(final AmenityItem s) {
            super.setItem(s);
            if (s == null) {
                return;
            }
            final int color = s.color;
            final String subtext = s.subtext;

            flightNumberView.setTextColor(color);
            flightNumberView.setText(subtext);

            if (!TextUtils2.isBlank(airlineCode)) {
                // The cache file name is built from the code, so XY gives
                // picture_company_logo_img_XY.png; the same code fills the remote image path.
                final String file = "picture_company_logo_img_" + airlineCode + ".png";
                // DefaultLocale is suppressed because String.format is called without a Locale.
                @SuppressLint("DefaultLocale") final String urlSmall = String.format("https://cdn.travelguide.example/assets/images/manage/airline-logos-small/%s.png", airlineCode);
                ImageLoader.loadWithCacheDir(file, urlSmall, airlineIconView, StoragePaths.getInstance(airlineIconView.getContext()).getGraphicsDir());
            } else {
                airlineIconView.setVisibility(View.GONE);
            }
        }
    }
}
