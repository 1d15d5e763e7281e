/*
 * Loads pick items and shows them in a list dialog launched against a target fragment. loadData
 * asks the parent fragment or the activity whether it is already confirmed and passes that flag to
 * BoundingBox.listPickItems. createAdapter shows each PickItem in a CheckedItemHolder. The target
 * fragment and request code set in showPicker are what ItemClickHandler later uses to deliver the
 * result.
 */
package com.velbevik.view.fragment.dialog;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.date.MapLinkView;
import com.velbevik.view.fragment.recycler.adapter.BaseListAdapter;
import com.velbevik.view.fragment.recycler.adapter.BaseViewHolder;
import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;

/**
 * Picker listing the items from BoundingBox.listPickItems as rows with a check toggle. Tapping a
 * row goes to ItemClickHandler.
 */
public class ItemPickerDialog extends RecyclerListDialog {

    @Override
    protected RecyclerView.Adapter createAdapter(Object data) {
        // One ItemClickHandler serves all rows. createViewHolder receives it as the callback and
        // hands it to each holder's base class.
        return new BaseListAdapter((ArrayList<PickItem>) data, new ItemClickHandler(this)) {
            @Override
            public BaseViewHolder createViewHolder(ViewGroup parent, int viewType, ItemSelectedCallback listener) {
                return new CheckedItemHolder(LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_view_v3_item_checked_only, parent, false), listener);
            }
        };
    }

    @Override
    protected Object loadData() {
        return queryItems();
    }

    //region launch

    public static void showPicker(Fragment parentFragment, FragmentManager fragmentManager) {
        DialogHelper.presentFragment(fragmentManager, ItemPickerDialog.class.toString());

        ItemPickerDialog dialog = new ItemPickerDialog();
        // Request code 34 comes back to the target fragment's onActivityResult from
        // ItemClickHandler.
        dialog.setTargetFragment(parentFragment, 34);
        dialog.setStyle(RecyclerListDialog.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        dialog.show(fragmentManager, ItemPickerDialog.class.toString());
    }

    //endregion launch

    //region data

    private ArrayList<PickItem> queryItems() {
        try {
            // Stays false when neither the parent fragment nor the activity implements
            // ResultCallback; the parent fragment is checked first.
            boolean waiting = false;
            if (getParentFragment() instanceof MapLinkView.ResultCallback)
                waiting = ((MapLinkView.ResultCallback) getParentFragment()).isConfirmed();
            else if (getActivity() instanceof MapLinkView.ResultCallback)
                waiting = ((MapLinkView.ResultCallback) getActivity()).isConfirmed();
            return BoundingBox.listPickItems(waiting, SuggestionDao.getInstance(getContext()));
        } catch (Exception e) {
            // Errors are logged, and null is returned in place of the list.
            ExceptionReporter.logException(e, false);
            return null;
        }
    }

    //endregion

    //region holders

    public static final class CheckedItemHolder extends BaseViewHolder {

        private final TextView titleView;
        private final ToggleButton checkBox;

        public CheckedItemHolder(View itemView, ItemSelectedCallback listener) {
            super(itemView, listener);
            this.titleView = itemView.findViewById(R.id.itemBtn1);
            // Titles get the main colour once, when the holder is created, rather than on each
            // bind.
            this.titleView.setTextColor(ContextCompat.getColor(itemView.getContext(), R.color.mainColor));
            this.checkBox = itemView.findViewById(R.id.checkVisiteIV);
        }

        @Override
        public void setItem(Object data) {
            super.setItem(data);
            PickItem item = (PickItem) data;
            // Null data leaves the row's views as they were.
            if (item != null) {
                this.item = item;
                this.titleView.setText(item.detail);
                this.checkBox.setChecked(item.enabled);
                // Disabled items hide the toggle with INVISIBLE rather than GONE, so the row keeps
                // its layout. Enabled items always show the toggle, checked.
                this.checkBox.setVisibility(item.enabled ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    //endregion holders

    //region vo

    public static final class PickItem extends ItemInfo {

        public org.mapsforge.geo.GeoPoint location;

        public boolean selected;

        public boolean pinned;

        public int sortIndex;

        public boolean expanded;

        public int rank;

        /**
         * The id, title and highlighted flag go to ItemInfo along with an empty string. The
         * remaining arguments are kept in this class's public fields.
         */
        public PickItem(boolean pinned, String title, int id, int sortIndex, boolean highlighted,
                        boolean selected, boolean expanded, org.mapsforge.geo.GeoPoint location, int rank) {
            super(id, "", title, highlighted);
            this.selected = selected;
            this.pinned = pinned;
            this.sortIndex = sortIndex;
            this.expanded = expanded;
            this.location = location;
            this.rank = rank;
        }
    }

    //endregion vo
}
