/*
 * Variant of CityAreaDialog whose list holds every subject followed by two fixed entries. The
 * selected entry comes from the "type" argument. onConfirmed does nothing, so confirming does not
 * restart the loader as it does in the parent.
 */
package com.velbevik.view.trip.detail;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.poi.Subject;
import com.velbevik.view.date.MapLinkView;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;

public class FilteredCityAreaDialog extends CityAreaDialog implements MapLinkView.ResultCallback {
    /**
     * selectedTypeId is stored under "type"; passing -1 makes getSelectedId fall back to the
     * parent's fixed id.
     */
    public static void show(FragmentManager fm, final int selectedTypeId) {
        presentFragment(fm, FilteredCityAreaDialog.class.toString());

        FilteredCityAreaDialog dialogFragment = new FilteredCityAreaDialog();

        Bundle args = new Bundle();

        args.putInt("type", selectedTypeId);
        dialogFragment.setArguments(args);

        dialogFragment.show(fm, FilteredCityAreaDialog.class.toString());
    }

    @Override
    public final void onConfirmed() {

    }

    @Override
    public final ArrayList<ItemInfo> getItems() {
        ArrayList<ItemInfo> result = new ArrayList<>();

        boolean hasFavoritePlaces = false;

        ArrayList<Subject> subjects = Subject.loadSubjects(SuggestionDao.getInstance(getContext()));
        for (Subject subject : subjects) {
            result.add(new ItemInfo(true, subject, true));
            // The flag ORs the favourite flag of every subject, so one subject with a favourite is
            // enough to set it.
            hasFavoritePlaces |= subject.hasFavorite;
        }

        result.add(new ItemInfo(12111112, "=", getString(R.string.Private_Place)));
        // The favourites query runs only when no subjects loaded. Example: an empty list asks
        // Poi.hasFavorites, while two subjects that both have the flag false leave it false
        // without a query.
        if (!hasFavoritePlaces && subjects.isEmpty()) {
            hasFavoritePlaces = Poi.hasFavorites(SuggestionDao.getInstance(getContext()));
        }
        // The favourites entry carries the computed flag as its fourth argument.
        result.add(new ItemInfo(12111113, "9", getString(R.string.Favorites), hasFavoritePlaces));
        return result;
    }

    @Override
    public final int getSelectedId() {
        Bundle arguments = getArguments();
        if (arguments != null) {

            // Bundle.getInt gives 0 when "type" is absent, so that case returns 0 and does not
            // fall back to the parent.
            int typeSubjId = arguments.getInt("type");
            if (typeSubjId != -1) {
                return typeSubjId;
            }
        }
        return super.getSelectedId();
    }
}
