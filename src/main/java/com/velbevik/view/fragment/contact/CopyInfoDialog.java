/*
 * Offers to copy a transport's reservation reference or flight number to the clipboard.
 * showForTransport stores the transport id in the arguments, and loadItems reads the visit JSON
 * for that id and builds one row for each non-blank value. Tapping a row copies that row's value
 * in a BackgroundTask and dismisses the dialog straight away.
 */
package com.velbevik.view.fragment.contact;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.util.ArrayList;

public class CopyInfoDialog extends BaseRecyclerAdapterFragment<CopyInfoDialog.CopyInfoItem, BaseRecyclerAdapterFragment.ItemViewHolder<CopyInfoDialog.CopyInfoItem>> {

    /**
     * The id is stored under TRANSPORT_ID, which loadItems reads back from the arguments.
     */
    public static void showForTransport(int transportId, FragmentManager manager) {
        DialogHelper.presentFragment(manager, CopyInfoDialog.class.toString());
        CopyInfoDialog dialog = new CopyInfoDialog();
        Bundle args = new Bundle();
        args.putInt("TRANSPORT_ID", transportId);
        dialog.setArguments(args);
        dialog.show(manager, CopyInfoDialog.class.toString());
    }

    @Override
    public final ArrayList<CopyInfoItem> loadItems() {
        // The list stays empty, and the dialog shows no rows, when neither field is present or
        // parsing fails.
        final ArrayList<CopyInfoItem> itemList = new ArrayList<>();
        try {
            //@formatter:off
            final String dt = TripDataHelper.getDestinationVisits(getArguments().getInt("TRANSPORT_ID"), SuggestionDao.getInstance(getContext()));
            // If reading or parsing the visit data throws org.json.JSONException, the exception is logged and
            // whatever rows were already added are returned.
            org.json.JSONObject dtJson = new org.json.JSONObject(dt);
            //@formatter:on
            final String reservationNumber = dtJson.optString("reservation_reference");
            if (!TextUtils2.isBlank(reservationNumber)) {
                // The label joins the localized text with the value in parentheses, for example a
                // reference ABC123 is shown with (ABC123) appended.
                final String reserationLabel = getString(R.string.Copy_reservation__) + '(' + reservationNumber + ')';
                // Row ids are fixed: 0 for the reservation and 1 for the flight. The value copied
                // on tap is kept separately from the display label.
                final CopyInfoItem item = new CopyInfoItem(0, reserationLabel);
                item.value = reservationNumber;
                itemList.add(item);
            }
            final String flightNumber = dtJson.optString("flight_number");
            if (!TextUtils2.isBlank(flightNumber)) {
                final String flightLabel = getString(R.string.Copy_flight__) + '(' + flightNumber + ')';
                final CopyInfoItem item = new CopyInfoItem(1, flightLabel);
                item.value = flightNumber;
                itemList.add(item);
            }
        } catch (org.json.JSONException e) {
            ExceptionReporter.logException(e, false);
        }
        return itemList;
    }

    @Override
    public final ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        final CopyInfoHolder holder = new CopyInfoHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycler_view_dialog_text_row, parent, false));
        return holder;
    }

    final class CopyInfoHolder extends ItemViewHolder implements View.OnClickListener {

        private final TextView textView;
        private CopyInfoItem item;

        public CopyInfoHolder(View itemView) {
            super(itemView);
            // Every row is tinted dark grey once in the constructor, because bind sets only the
            // text.
            textView = itemView.findViewById(R.id.itemBtn1);
            textView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.darkGreyColor));
            itemView.setOnClickListener(this);
        }

        @Override
        public final void bind(Object data) {
            // A null item leaves the row's previous text and item unchanged.
            if (data == null) {
                return;
            }
            final CopyInfoItem copyInfoItem = (CopyInfoItem) data;
            item = copyInfoItem;
            textView.setText(copyInfoItem.label);
        }

        @Override
        public final void onClick(View v) {
            // The item and clipboard are captured in locals before the background task starts, so
            // the task uses them even if the holder is rebound.
            final CopyInfoItem item = this.item;
            final ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            getContext();
            AnalyticsReporter.logActivityView("Copy flight info");
            //@formatter:off
            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public final void onPrepare() {
                    super.onPrepare();
                    // block further clicks while copying
                    v.setEnabled(false);
                }

                @Override
                public final Object compute() {
                    return copyToClipboard();
                }

                private Boolean copyToClipboard() {
                    // Any failure while copying is logged and reported as false instead of being
                    // thrown.
                    try {
                        ClipData clip = android.content.ClipData.newPlainText("text", item.value);
                        clipboard.setPrimaryClip(clip);
                        return true;
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                    return false;
                }

                @Override
                public final void onResult(Object object) {
                    super.onResult(object);
                    // If the activity is gone when the result arrives, the row is left as it is.
                    if (isActivityGone()){
                        return;
                    }
                    final Boolean success = (Boolean) object;
                    // The row is enabled again only when the copy succeeded.
                    if (success != null && success) {
                        v.setEnabled(true);
                    }
                }
            });
            //@formatter:on
            dismiss();
        }
    }

    /**
     * The id given to the constructor is passed up to ItemData. value is set after construction by
     * loadItems.
     */
    public static final class CopyInfoItem extends BaseRecyclerAdapterFragment.ItemData {
        String label;
        public String value;

        public CopyInfoItem(int id, String label) {
            super(id);
            this.label = label;
        }
    }
}
