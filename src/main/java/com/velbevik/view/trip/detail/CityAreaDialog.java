/*
 * Shows a selection list whose items come from Subject.loadTopItems over the SuggestionDao
 * instance. Once the view exists, a MapLinkView is wired to the filter button row. Activity
 * results that reach the dialog are passed to that MapLinkView, which reports to the parent
 * fragment, the host activity or the dialog itself, whichever first implements
 * MapLinkView.ResultCallback. Confirming restarts loader 0 with this dialog as callbacks, so the
 * list loads again.
 */
package com.velbevik.view.trip.detail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Subject;
import com.velbevik.view.date.MapLinkView;
import com.velbevik.view.fragment.dialog.SelectionListDialog;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.util.ArrayList;

public class CityAreaDialog extends SelectionListDialog implements MapLinkView.ResultCallback {
    /**
     * presentFragment gets the same tag that show uses later, and it runs before the new instance
     * is built; the arguments bundle is empty but set, so getArguments is not null.
     */
    public static void show(FragmentManager fm) {
        presentFragment(fm, CityAreaDialog.class.toString());

        CityAreaDialog dialogFragment = new CityAreaDialog();
        dialogFragment.setStyle(DialogFragment.STYLE_NORMAL,
                R.style.MtripAlertDialogStyle_translucent);

        Bundle args = new Bundle();
        dialogFragment.setArguments(args);

        dialogFragment.show(fm, CityAreaDialog.class.toString());
    }

    /**
     * Built in onViewCreated and null before then, so a result that arrives before the view exists
     * is ignored.
     */
    private MapLinkView filterController;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(filterController == null) return;
        // The parent fragment is checked before the activity, and the dialog is the fallback, so a
        // result always has a receiver.
        if (getParentFragment() instanceof MapLinkView.ResultCallback) {
            filterController.handleResult(requestCode, resultCode, intent,
                    (MapLinkView.ResultCallback) getParentFragment());
        } else if (getActivity() instanceof MapLinkView.ResultCallback) {
            filterController.handleResult(requestCode, resultCode, intent,
                    (MapLinkView.ResultCallback) getActivity());
        } else {
            filterController.handleResult(requestCode, resultCode, intent, this);
        }
    }

    @Override
    public final boolean isConfirmed() {
        // Fixed false and final, so subclasses cannot change it; the value goes into the
        // MapLinkView constructor.
        return false;
    }

    @Override
    public void onConfirmed() {
        // reset filtered list
        getLoaderManager().restartLoader(0, null, this);
    }

    @Override
    public ArrayList<ItemInfo> getItems() {
        return Subject.loadTopItems(SuggestionDao.getInstance(getContext()));
    }

    @Override
    public int getSelectedId() {
        // Fixed id of the entry shown as selected; FilteredCityAreaDialog falls back to it.
        return 1041;
    }

    @Override
    public final int getLayoutId() {
        return R.layout.list_view_v3_city_area;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The layout from getLayoutId must contain filterBtnLL, because the filter row is looked
        // up in this view.
        super.onViewCreated(view, savedInstanceState);
        /* declare handlers for filter click events */
        filterController = new MapLinkView(
                view.findViewById(R.id.filterBtnLL), SuggestionDao.getInstance(getContext()), isConfirmed(), this);
    }
}
