/*
 * Shows a selection list of three accommodation choices as a dialog fragment. show stores the
 * caller's code in the fragment arguments, getSelectedId reads that code back, and getItems builds
 * the fixed list of ids and localized labels.
 */
package com.velbevik.view.trip.dialog;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.SelectionListDialog;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;

/**
 * Ways to choose the accommodation. The chosen item id comes back through ValueChangeListener
 * with the code the dialog was shown with.
 */
public class AccommodationDialog extends SelectionListDialog {

    public static void show(FragmentManager fm, int code) {
        // Runs before the new instance is created, with the same tag the fragment is shown under
        // below.
        presentFragment(fm, AccommodationDialog.class.toString());
        AccommodationDialog fragment = new AccommodationDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);
        Bundle args = new Bundle();
        args.putInt("code", code);
        fragment.setArguments(args);
        fragment.show(fm, AccommodationDialog.class.toString());
    }

    @Override
    public final int getSelectedId() {
        // Returns the code passed to show, not an item id from getItems; relies on show having set
        // the arguments.
        return getArguments().getInt("code");
    }

    @Override
    public final ArrayList<ItemInfo> getItems() {
        ArrayList<ItemInfo> list = new ArrayList<ItemInfo>();
        // Each item takes a fixed numeric id, the string "J" and a localized label, listed in
        // display order.
        list.add(new ItemInfo(12111111, "J", getString(R.string.Accommodation)));
        list.add(new ItemInfo(12111112, "J", getString(R.string.Specify_your_accommodation)));
        list.add(new ItemInfo(12111113, "J", getString(R.string.Private_Place)));
        return list;
    }
}
