/*
 * Shared base for the map screens. It inflates the layout named by the subclass, and once the view
 * exists it calls initViews and only afterwards createMapFragment, keeping the child map in
 * mapFragment until the view is destroyed. Filter dialog callbacks and GPS state changes are
 * forwarded to that child, and each one is dropped while mapFragment is null. The current subject,
 * message and position preference keys are built from the class returned by getActivityClass plus
 * AppSettings2.appName, so a subclass that overrides getActivityClass shares keys with that class.
 */
package com.velbevik.view.fragment.map;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.tools.AppSettings2;
import com.velbevik.view.TitledItem;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.WaitingGPSFragment;
import com.velbevik.view.fragment.dialog.MapSubjectFilterDialog;
import com.tahiti.R;

public abstract class MapBaseFragment<T extends AbstractMapFragment> extends MtripBaseFragment
        implements WaitingGPSFragment.GpsStateListener, MapSubjectFilterDialog.MapSubjectFilterListener, TitledItem {

    /**
     * Child map returned by createMapFragment; it is null before onViewCreated, after
     * onDestroyView, or when createMapFragment returned null.
     */
    protected T mapFragment;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        getClass().getName();
        final View root = inflater.inflate(this.getLayoutResId(), container, false);

        return root;
    }

    @Override
    public void onViewCreated(View root, Bundle savedInstanceState) {
        super.onViewCreated(root, savedInstanceState);

        getClass().getName();

        // initViews runs before the map is created, and subclasses look up their buttons through
        // getView(), which is available at this point.
        initViews();

        this.mapFragment = createMapFragment();
    }

    protected abstract T createMapFragment();

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared so that callbacks arriving after teardown hit the null checks instead of
        // reaching a detached child.
        this.mapFragment = null;
    }

    @Override
    public String getMunicipalityKey() {
        return null;
    }

    @Override
    public String getCategoryKey() {
        return null;
    }

    @Override
    public String getCurrentSubjectKey() {
        String name = this.getActivityClass().getName();
        AppSettings2.getInstance(this.getContext());
        // For example, a subclass com.x.Foo with appName A gets the key
        // KY_CURRENT_SUBJECT_com.x.Foo_A.
        return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings2.appName;
    }

    public String getMessageKey() {
        String name = this.getActivityClass().getName();
        AppSettings2.getInstance(this.getContext());
        return "mess_" + name + "_" + AppSettings2.appName;
    }

    @Override
    public String getPositionKey() {
        String name = this.getActivityClass().getName();
        AppSettings2.getInstance(this.getContext());
        return "CURRENT_POSITION_POI_" + name + "_" + AppSettings2.appName;
    }

    /**
     * @return class whose name is part of the stored preference keys
     */
    public Class getActivityClass() { return this.getClass(); }

    @Override
    public void onFilterCleared() {
        // The first three flags are fixed; clearing passes false as the last one, while
        // onFilterToggled passes its own flag there.
        if (isActivityGone()) return;
        T fragment = this.mapFragment;
        if (fragment == null) return;
        fragment.onMapStateChanged(false, true, false, false);
    }

    @Override
    public void onFilterToggled(boolean isFilterApplied) {
        if(isActivityGone()) return;
        T fragment = this.mapFragment;
        if (fragment == null) return;
        fragment.onMapStateChanged(false, true, false, isFilterApplied);
    }

    @Override
    public final void onStateChanged(int state) {
        T fragment = this.mapFragment;
        if (fragment == null) return;
        fragment.onStateChanged(state);
    }

    protected abstract int getLayoutResId();

    protected abstract void initViews();

    /**
     * Wires the display options button to the map subject filter dialog.
     */
    protected final void setupDisplayOptionButton(){
        // Needs the view to exist, so call it from initViews or later; the layout must contain
        // displayOptionMapBtn.
        View v = this.getView().findViewById(R.id.displayOptionMapBtn);
        v.setOnClickListener(new DisplayOptionClickListener(this));
    }
}
