/*
 * Lists the trip's vcc entries from the suggestion store in a dialog and reports the chosen entry
 * to a listener. Items come from loadItems and reach onLoadFinished; each row is drawn and made
 * clickable by a VccViewHolder. A click, or a load that yields exactly one item, goes through
 * dispatchSelection, which tries the parent fragment before the activity as the listener. The date
 * format is built in onCreate and cleared in onDestroy, so rows must be bound between those two
 * calls.
 */
package com.velbevik.view.fragment.vcc;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.loader.content.Loader;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.TripDataHelper;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.LocalDateFormats;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.BaseRecyclerAdapterFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.travel.menu.VoyageItemsAdapter;
import com.tahiti.R;

import java.text.DateFormat;
import java.util.ArrayList;

/**
 * A fragment representing a list of Items.
 * <p/>
 */
@SuppressWarnings("PMD.ClassNamingConventions")
public class VccListFragment extends BaseRecyclerAdapterFragment {

    /**
     * Month-and-day format used for every row's date text; null outside the onCreate to onDestroy
     * window.
     */
    private DateFormat dateFormat;

    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        ArrayList items = (ArrayList) data;
        // Results that arrive after the list view is gone or the activity has left are dropped, so
        // nothing touches a torn-down view.
        if (recyclerView == null || isActivityGone()) {
            return;
        }
        // a single entry is selected right away
        if (items != null && items.size() == 1) {
            // With one item there is nothing to choose, so it goes straight to the listener and
            // the list is never handed to the base class for display.
            dispatchSelection((VccItem) items.get(0));
            return;
        }
        super.onLoadFinished(loader, items);
    }

    /**
     * Display the vcc list.
     *
     * @param fm fragment manager to do fragment transactions.
     */
    public static void showDialog(FragmentManager fm) {
        DialogHelper.presentFragment(fm, VccListFragment.class.toString());
        VccListFragment frag = new VccListFragment();
        frag.setArguments(new Bundle());
        frag.show(fm, VccListFragment.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dateFormat = LocalDateFormats.monthDayFormat(getContext());
    }

    @Override
    public final ArrayList<VccItem> loadItems() {
        // Supplies the list's items by querying transport segments through the SuggestionDao
        // instance returned for this context.
        return TripDataHelper.queryTransportSegments(SuggestionDao.getInstance(getContext()));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dateFormat = null;
    }

    private void dispatchSelection(VccItem item) {
        // The parent fragment is checked first; if neither it nor the activity implements
        // VccSelectionListener, the selection is silently dropped.
        if (getParentFragment() instanceof VccSelectionListener) {
            ((VccSelectionListener) getParentFragment()).onSelected(item);
        } else if (getActivity() instanceof VccSelectionListener) {
            ((VccSelectionListener) getActivity()).onSelected(item);
        }
    }

    public interface VccSelectionListener {
        /**
         * Inform that a vcc was selected.
         *
         * @param vcc selected vcc
         */
        void onSelected(VccItem vcc);
    }

    /**
     * ViewHolder that displays a vcc item.
     * <p/>
     */
    final class VccViewHolder extends ItemViewHolder implements View.OnClickListener {

        /**
         * Item last bound to this row; it stays null until bind gets a non-null item, and onClick
         * ignores clicks until then.
         */
        VccItem item;
        public TextView titleView;
        public TextView dateView;
        public TextView iconView;

        public VccViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            iconView = (TextView) view.findViewById(R.id.iconITV);
            titleView = (TextView) view.findViewById(R.id.titleTV);
            dateView = (TextView) view.findViewById(R.id.dateTV);
        }

        @Override
        public final void bind(Object itemData) {
            VccItem vci = (VccItem) itemData;
            if (vci == null) {
                return;
            }
            item = vci;
            titleView.setText(vci.title);

            // Accommodation entries use the fixed accommodation glyph; every other type picks its
            // glyph by labelKey.
            iconView.setText("accommodation".equals(vci.type) ? TripHelper.getTransportIconGlyph("accommodation")
                    : TripHelper.getTransportIconGlyph(vci.labelKey));

            long startDate = vci.startDate;
            long endDate = vci.endDate;
            // Two positive, different timestamps give a range; equal ones, e.g. start and end both
            // 1000, fall to the single-date branch, and a start of zero or less leaves the date
            // text as it was.
            if (startDate > 0 && endDate > 0 && startDate != endDate) {
                VoyageItemsAdapter.setRangeText(startDate, endDate, dateFormat, dateView);
            } else if (startDate > 0) {
                dateView.setText(VoyageItemsAdapter.formatDate(startDate, dateFormat));
            }
        }

        @Override
        public final void onClick(View v) {
            if (item == null) {
                return;
            }
            // The analytics name is the type with a prefix, e.g. type accommodation logs
            // vcc-accommodation.
            String originWithAction = "vcc-" + item.type;
            AnalyticsReporter.logActivityView(originWithAction);
            dispatchSelection(item);
            dismiss();
        }
    }

    /**
     * {@link ItemData} holding a vcc item.
     * <p/>
     */
    public static final class VccItem extends ItemData {

        public String type;
        public String title;
        public long startDate;
        public long endDate;
        public int segmentId;

        public String labelKey;

        /**
         * Instantiate the object.
         */
        public VccItem(String type, String title, long startD, long endD, int key, String labelKey) {
            // The segment id doubles as the key passed to ItemData and is also kept in segmentId.
            super(key);
            this.type = type;
            this.title = title;
            this.startDate = startD;
            this.endDate = endD;
            this.segmentId = key;
            this.labelKey = labelKey;
        }
    }

    @Override
    public final ItemViewHolder createViewHolder(ViewGroup parent, int viewType) {
        return new VccViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_view_vcc_item, parent, false));
    }
}
