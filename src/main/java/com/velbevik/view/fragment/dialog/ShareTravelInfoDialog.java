/*
 * A list dialog offering share actions built from the current trip. loadItems decides which rows
 * appear: location always, itinerary page and flight status depending on the main voyage. Each
 * ShareItemViewHolder dispatches its tap by the row's type string. Sharing location either uses
 * the cached fix at once or asks for one with request code 308. The location callbacks then finish
 * the share or post an error message to the activity.
 */
package com.velbevik.view.fragment.dialog;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.dao.MapDao;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.share.ShareHelper;
import com.velbevik.share.ShareTripTask;
import com.velbevik.location2.LocationCache;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.poi.VoyageQueries;
import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.fragment.travel.flightalert.InvitationDialogFragment;
import com.velbevik.view.web.HtmlHelper;
import com.tahiti.R;

import java.util.ArrayList;

public class ShareTravelInfoDialog extends BaseRecyclerAdapterFragment<ShareTravelInfoDialog.ShareItem, BaseRecyclerAdapterFragment.ItemViewHolder<ShareTravelInfoDialog.ShareItem>> {
    /**
     * mailOnly is kept in the arguments and only read when the itinerary row is tapped, where it
     * is passed to ShareTripTask.
     */
    public static void showDialog(boolean mailOnly, FragmentManager fragmentManager) {
        DialogHelper.presentFragment(fragmentManager, ShareTravelInfoDialog.class.toString());
        ShareTravelInfoDialog dialog = new ShareTravelInfoDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle args = new Bundle();
        args.putBoolean("mailOnly", mailOnly);
        dialog.setArguments(args);
        dialog.show(fragmentManager, ShareTravelInfoDialog.class.toString());
    }

    @Override
    public final void onLocationTimeout(int requestCode) {
        super.onLocationTimeout(requestCode);
        // Only request 308, the one issued by shareLocation, is handled. Other codes fall through
        // to the superclass alone.
        if (requestCode == 308) {
            ((BaseMtripActivity) getActivity()).postEmptyMessage(145);
        }
    }

    @Override
    public final void onLocationError(int requestCode) {
        super.onLocationError(requestCode);
        // Same filtering as the timeout handler, so location errors from other requests here are
        // ignored.
        if (requestCode == 308) {
            ((BaseMtripActivity) getActivity()).postMessageWithArg(145);
        }
    }

    @Override
    public final void onLocationFound(int requestCode, Location loc) {
        // A found location re-enters shareLocation with the new fix, which this time takes the
        // share branch.
        if (requestCode == 308) {
            shareLocation(loc);
        }
    }

    /**
     * Shares a map search link for the location through a chooser. Without a location, it starts
     * request 308 and relies on onLocationFound to come back here. Exceptions are logged and the
     * dialog stays open.
     */
    private void shareLocation(Location loc) {
        try {
            // With a fix, the HTML text is converted by fromHtmlPlain before sharing. The dialog
            // is dismissed, and the return skips the location request.
            if (loc != null) {
                Intent sharintent = new Intent("android.intent.action.SEND");
                sharintent.setType("text/html");
                sharintent.putExtra("android.intent.extra.TEXT", CommonUtils.fromHtmlPlain(getString(R.string.My_current_location_tow_points_) + "<br>" + HtmlHelper.anchor(MapDao.searchUrlForLocation(loc))));
                ShareHelper.startChooser(sharintent, getActivity());
                dismiss();
                return;
            }
            // No location yet: ask for one and share it once it arrives
            requestLocation(308, true, false, false);
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Resolved in onCreate, before any view holder is built, because each holder's constructor
     * applies it to its label.
     */
    private int itemTextColor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.itemTextColor = ContextCompat.getColor(getContext(), R.color.darkGreyColor);
    }

    @Override
    public final ArrayList<ShareItem> loadItems() {
        ArrayList<ShareItem> allItems = new ArrayList<>();
        try {
            allItems.add(new ShareItem("LOC_TYPE", getString(R.string.Share_your_location)));
            TripDetails mainVoyage = VoyageQueries.loadMainVoyage(false, true, SuggestionDao.getInstance(getContext()));
            // The itinerary row appears only when a main voyage exists and has a non-blank public
            // URL.
            if (mainVoyage != null && !TextUtils2.isBlank(mainVoyage.publicUrl)) {
                allItems.add(new ShareItem("SHARE_TYPE", getString(R.string.Share_your_itinerary_page)));
            }

            // The flight-status row needs a main voyage that has a last stop, has not ended, and
            // whose role passes the traveler check. Its label is the last stop's name rather than
            // a fixed string.
            if (mainVoyage != null && (mainVoyage.lastStop != null && !mainVoyage.isEnded() && !TravelerInfo.isNotTravelerRole(mainVoyage.role))) {
                allItems.add(new ShareItem("SHARE_FLIGHT_STATUS_TYPE", mainVoyage.lastStop.name));
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return allItems;
    }

    @Override
    public final BaseRecyclerAdapterFragment.ItemViewHolder createViewHolder(ViewGroup group, int viewType) {
        return new ShareItemViewHolder(LayoutInflater.from(group.getContext()).inflate(R.layout.list_view_v3_item, group, false));
    }

    /**
     * One row of the list: type is one of the three constants matched in onClick, and label is the
     * displayed text.
     */
    public static final class ShareItem extends BaseRecyclerAdapterFragment.ItemData {
        String type;
        String label;

        public ShareItem(String type, String label) {
            super(0);
            this.type = type;
            this.label = label;
        }
    }


    final class ShareItemViewHolder extends BaseRecyclerAdapterFragment.ItemViewHolder implements View.OnClickListener {
        public String type;
        private final TextView label;

        @Override
        public final void bind(Object obj) {
            ShareItem item = (ShareItem) obj;
            // A null item leaves the holder's previous type and label, so a reused holder keeps
            // its old action.
            if (item != null) {
                this.type = item.type;
                this.label.setText(item.label);
            }
        }

        public ShareItemViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // The shared row layout's icon is hidden, and the label is centered and recolored for
            // this dialog.
            itemView.findViewById(R.id.iconITV).setVisibility(View.GONE);
            this.label = (TextView) itemView.findViewById(R.id.itemBtn1);
            this.label.setTextColor(ShareTravelInfoDialog.this.itemTextColor);
            this.label.setGravity(Gravity.CENTER);
        }

        @Override
        public final void onClick(View v) {
            // Dispatches on the type copied in bind. An unknown or unset type does nothing and
            // leaves the dialog open.
            if ("LOC_TYPE".equals(this.type)) {
                ShareTravelInfoDialog.this.getContext();
                AnalyticsReporter.logActivityView("ShareTravelInfo-loc");
                // Uses the last cached location, which may be null. In that case shareLocation
                // falls back to a fresh request.
                shareLocation(LocationCache.getInstance().getRecentLocation());
            } else if ("SHARE_TYPE".equals(this.type)) {
                ShareTravelInfoDialog.this.getContext();
                AnalyticsReporter.logActivityView("ShareTravelInfo-trip");
                BaseMtripActivity activity = (BaseMtripActivity) ShareTravelInfoDialog.this.getActivity();
                // The background task is started before dismiss, and the activity is captured
                // while the fragment is still attached.
                boolean mailOnly = ShareTravelInfoDialog.this.getArguments().getBoolean("mailOnly");
                AsyncRunner.runInBackground(new ShareTripTask(activity, mailOnly));
                ShareTravelInfoDialog.this.dismiss();
            } else if ("SHARE_FLIGHT_STATUS_TYPE".equals(this.type)) {
                InvitationDialogFragment.show(ShareTravelInfoDialog.this.getActivity().getSupportFragmentManager());
                ShareTravelInfoDialog.this.dismiss();
            }
        }
    }
}
