/*
 * Fixed three-entry action list for loading, saving and sharing an itinerary. Each entry has an
 * id, an icon string and a label, and a fixed id marks the selected entry.
 */
package com.velbevik.view.trip.detail;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.SelectionListDialog;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Arrays;

public class ItineraryActionsDialog extends SelectionListDialog {
    public static void show(FragmentManager fm) {
        presentFragment(fm, ItineraryActionsDialog.class.toString());

        ItineraryActionsDialog dialogFragment = new ItineraryActionsDialog();
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.MtripAlertDialogStyle_translucent);

        Bundle args = new Bundle();
        dialogFragment.setArguments(args);

        dialogFragment.show(fm, ItineraryActionsDialog.class.toString());
    }

    @Override
    public final ArrayList<ItemInfo> getItems() {
        // Arrays.asList gives a fixed-size list, so it is copied into an ArrayList; callers tell
        // the entries apart by the three ids.
        ArrayList<ItemInfo> result = new ArrayList<>(Arrays.asList(
                new ItemInfo(12111111, getString(R.string.downloadIcon), getString(R.string.Load_an_itinerary)),
                new ItemInfo(12111112, getString(R.string.saveIcon), getString(R.string.Save_your_itinerary)),
                new ItemInfo(12111113, getString(R.string.shareIcon), getString(R.string.Share_your_itinerary))
        ));
        return result;
    }

    @Override
    public final int getSelectedId() {
        // Fixed id reported as the current selection.
        return 90;
    }
}
