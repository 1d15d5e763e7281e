/*
 * Shows a two-button city/area toggle under a map screen, and hides the whole view when the map
 * manager's showTraffic flag is off. When the view is created, it wires a touch listener to each
 * button and starts loader 0. The loader's background load asks the parent fragment, or else the
 * activity, for isConfirmed and passes that flag to BoundingBox.listPickItems. onLoadFinished
 * labels and tags the buttons with the first two items. A touch hands the tagged item to
 * selectCity, which persists it through MapStateSaver on a background thread. The toggle field is
 * shared with both listener classes and is nulled in onDestroy, so late load results are dropped.
 */
package com.velbevik.view.component.cityarea;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.osm.bounds.BoundingBox;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.DualToggle;
import com.velbevik.view.date.MapLinkView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.ItemPickerDialog;
import com.tahiti.R;

import java.util.ArrayList;

public class CityAreaFragment extends MtripBaseFragment implements LoaderManager.LoaderCallbacks, MapLinkView.ResultCallback {

    /**
     * Package-private so the listener classes can read the button tags. It is null before
     * onViewCreated builds it, after onDestroy, and for the whole life of a hidden view.
     */
    DualToggle toggle;

    /**
     * Receives the list built by loadItems. If the load failed (null), the list is empty, the
     * activity is gone or there is no toggle, the buttons are left as they are. Otherwise item 0
     * goes to the first button and item 1 to the second.
     */
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        ArrayList<ItemPickerDialog.PickItem> cityList = (ArrayList<ItemPickerDialog.PickItem>) data;
        if (isActivityGone() || cityList == null || cityList.size() <= 0 || toggle == null) {
            return;
        }

        final ItemPickerDialog.PickItem cityItem = cityList.get(0);
        final ItemPickerDialog.PickItem areaItem = cityList.get(1);
        if (cityItem != null && areaItem != null) {
            // Example: cityItem.enabled is false, so secondChecked is true, which leaves the first
            // button unchecked and the second checked.
            boolean secondChecked = !cityItem.enabled;
            toggle.firstButton.setChecked(!secondChecked);
            toggle.secondButton.setChecked(secondChecked);
            toggle.setFirstText(TextUtils2.emptyIfNull(cityItem.detail).toUpperCase());
            // These tags are what the touch listeners read back and pass to selectCity; until a
            // load finishes the tags are null.
            toggle.firstButton.setTag(cityItem);
            toggle.secondButton.setTag(areaItem);
            toggle.setSecondText(TextUtils2.emptyIfNull(areaItem.detail).toUpperCase());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Loader id 0 matches the initLoader call. Nulling toggle makes any later onLoadFinished
        // return early.
        getLoaderManager().destroyLoader(0);
        toggle = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.double_button_cityarea, container, false);
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);
        // In a hidden view no toggle or loader is created, so toggle stays null.
        if (!MapManager.obtain(getContext()).showTraffic) {
            root.setVisibility(View.GONE);
            return;
        }
        toggle = new DualToggle((ToggleButton) root.findViewById(R.id.firstTB), (ToggleButton) root.findViewById(R.id.secondTB));
        // Labels stay blank until the loader delivers items.
        toggle.setFirstText("");
        toggle.setSecondText("");
        toggle.setFirstChecked(AppSettings.isMetricDistance(getContext()));
        toggle.setFirstTouchListener(new FirstToggleTouchListener(this));
        toggle.setSecondTouchListener(new SecondToggleTouchListener(this));
        // This fragment receives onCreateLoader and onLoadFinished for id 0.
        getLoaderManager().initLoader(0, null, this);
    }

    // saves the chosen item off the main thread
    void selectCity(final ItemPickerDialog.PickItem city) {
        // The task's result is not read here. A null item or a gone activity yields FALSE without
        // writing anything.
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return (city != null && !CityAreaFragment.this.isActivityGone()) ? MapStateSaver.persistMapState(city, SuggestionDao.getInstance(CityAreaFragment.this.getContext())) : Boolean.FALSE;
            }
        });
    }

    @Override
    public final void onConfirmed() {
        // The parent fragment takes precedence over the activity; if neither implements the
        // callback, nothing happens.
        if (getParentFragment() instanceof MapLinkView.ResultCallback)
            ((MapLinkView.ResultCallback) getParentFragment()).onConfirmed();
        else if (getActivity() instanceof MapLinkView.ResultCallback) {
            ((MapLinkView.ResultCallback) getActivity()).onConfirmed();
        }
    }

    @Override
    public final boolean isConfirmed() {
        // Same lookup order as onConfirmed, with false when no callback is found.
        if (getParentFragment() instanceof MapLinkView.ResultCallback)
            return ((MapLinkView.ResultCallback) getParentFragment()).isConfirmed();
        if (getActivity() instanceof MapLinkView.ResultCallback) {
            return ((MapLinkView.ResultCallback) getActivity()).isConfirmed();
        }

        return false;
    }

    @Override
    public final Loader<ArrayList<ItemPickerDialog.PickItem>> onCreateLoader(int id, Bundle args) {
        // Builds the loader on the fragment's activity. Its result type is the PickItem list that
        // onLoadFinished casts back.
        return new AsyncTaskLoader(getActivity()) {
            @Override
            public final Object loadInBackground() {
                return loadItems();
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // The loader keeps no cached result, so without forceLoad loadInBackground would
                // never run after start.
                forceLoad();
            }

            private ArrayList<ItemPickerDialog.PickItem> loadItems() {
                try {
                    boolean multiple = false;
                    // Same parent-then-activity lookup as isConfirmed.
                    if (CityAreaFragment.this.getParentFragment() instanceof MapLinkView.ResultCallback) {
                        multiple = ((MapLinkView.ResultCallback) CityAreaFragment.this.getParentFragment()).isConfirmed();
                    } else if (CityAreaFragment.this.getActivity() instanceof MapLinkView.ResultCallback) {
                        multiple = ((MapLinkView.ResultCallback) CityAreaFragment.this.getActivity()).isConfirmed();
                    }

                    // The isConfirmed flag, false when no callback is found, decides the multiple
                    // argument.
                    return BoundingBox.listPickItems(multiple, SuggestionDao.getInstance(CityAreaFragment.this.getContext()));
                } catch (Exception e) {
                    // Any exception is logged and turned into null, which onLoadFinished ignores.
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

        };
    }

    /**
     * Nothing is held from the load data, so a reset has nothing to release.
     */
    @Override
    public final void onLoaderReset(Loader loader) {
    }

}
