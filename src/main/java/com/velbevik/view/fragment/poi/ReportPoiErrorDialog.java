/*
 * Presents the list of POI report options as a selection dialog. showDialog creates the fragment
 * and shows it under its class-name tag, and getItems supplies nine entries keyed by string
 * resource ids. PoiDetailHelper.handleMenuItem and sendPoiReport branch on those same ids.
 * createAdapter renders the entries as menu rows and routes taps through ReportDialogListener back
 * to the dialog's onItemSelected, and getSelectedId reports REQUEST_CODE as the value those
 * handlers check.
 */
package com.velbevik.view.fragment.poi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.adapter.BaseRecyclerAdapter;
import com.velbevik.view.fragment.dialog.SelectionListDialog;
import com.velbevik.view.fragment.recycler.adapter.BaseListAdapter;
import com.velbevik.view.fragment.recycler.adapter.BaseViewHolder;
import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;

public class ReportPoiErrorDialog extends SelectionListDialog {

    /**
     * PoiDetailHelper.handleMenuItem acts only when its requestCode equals this value.
     */
    public static final int REQUEST_CODE = 84;

    public static void showDialog(FragmentManager fragmentManager) {
        presentFragment(fragmentManager, ReportPoiErrorDialog.class.toString());

        ReportPoiErrorDialog fragment = new ReportPoiErrorDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);

        Bundle arguments = new Bundle();
        fragment.setArguments(arguments);

        fragment.show(fragmentManager, ReportPoiErrorDialog.class.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("ReportPoiError");
    }

    @Override
    public final ArrayList<ItemInfo> getItems() {
        // Each item is built from an id, an icon glyph and a label. The Closed entry shows the
        // Out_of_business text but keeps R.string.Closed as its id, and that id is what the
        // handlers switch on.
        return TextUtils2.newArrayList(new ItemInfo[]{
                new ItemInfo(R.string.Suggest_a_picture, "!", getString(R.string.Suggest_a_picture)),
                new ItemInfo(R.string.Description, "\"", getString(R.string.Description)),
                new ItemInfo(R.string.Location_on_Map, "M", getString(R.string.Location_on_Map)),
                new ItemInfo(R.string.Address___Contact, "Ò", getString(R.string.Address___Contact)),
                new ItemInfo(R.string.Opening_Hours, "&", getString(R.string.Opening_Hours)),
                new ItemInfo(R.string.Prices, "j", getString(R.string.Prices)),
                new ItemInfo(R.string.Transport, getString(R.string.transport_icon), getString(R.string.Transport)),
                new ItemInfo(R.string.Closed, "Ë", getString(R.string.Out_of_business)),
                new ItemInfo(R.string.Others, "I", getString(R.string.Others))});
    }

    @Override
    public final BaseListAdapter createAdapter(ArrayList<ItemInfo> items) {
        return new BaseRecyclerAdapter(items, new ReportDialogListener(this), getContext()) {
            @Override
            public final BaseViewHolder createViewHolder(ViewGroup parent, int viewType, ItemSelectedCallback listener) {
                // Each row is a MenuViewHolder that reports taps to the listener passed in, here
                // ReportDialogListener.
                return new BaseRecyclerAdapter.MenuViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_navigation, parent, false), listener);
            }
        };
    }

    @Override
    public final int getSelectedId() {
        return REQUEST_CODE;
    }
}
