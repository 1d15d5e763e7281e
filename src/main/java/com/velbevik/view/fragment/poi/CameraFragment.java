/*
 * Opens a full-screen dialog that pages through points of interest, choosing the list behind it by
 * a mode number. Each public show method fixes some of the fifteen launch values and passes them
 * through buildArguments into a Bundle. showFragment then attaches that Bundle to a new instance
 * and shows it under a class-name tag. Once the activity exists, onActivityCreated reads the mode
 * from the Bundle, picks a coupon or generic list child and hands it the same Bundle, so the keys
 * written here are the ones the children read. showFromKey first resolves its ids on a background
 * task, then takes the same path.
 */
package com.velbevik.view.fragment.poi;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMainMtripActivity;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.poi2.PoiRefreshListener;
import com.tahiti.R;

public class CameraFragment extends DialogHelper implements PoiRefreshListener {

    /**
     * Uses mode 51000 with a view pager and carries sharePoiId. The message, filter and
     * municipality key are null, mPoiId is -1 and both coordinates are -500, the same defaults
     * most other show methods use.
     */
    public static void showPagerPoi(final int poiId, final int subjectId, final int currentPosition, final int sharePoiId, final FragmentManager fm) {
        showFragment(buildArguments(51000, poiId, subjectId, true, currentPosition, sharePoiId, null, false, -1, null, false, -500, -500, false, null), fm);
    }

    /**
     * Always builds a new instance, after calling presentFragment with the same tag. The tag is
     * the class name, so every dialog opened here shares one tag in the manager.
     */
    private static CameraFragment showFragment(final Bundle arg, final FragmentManager fm) {
        final String tag = CameraFragment.class.getName();
        presentFragment(fm, tag);
        final CameraFragment f = new CameraFragment();
        // DialogFragment applies its style when the dialog is created, so setStyle has to come
        // before show.
        f.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        f.setArguments(arg);
        f.show(fm, tag);
        return f;
    }

    /**
     * Parameters are positional and several neighbouring ones are ints, so swapping poiId,
     * subjectId, currentPosition, sharePoiId or mPoiId still compiles. Example: showSearchPoi(7,
     * 3, 2, "hi", fm) stores mode 9100, ID_POI_KEY 7, SUBJECT_ID_MTRIP_1 3, KY_HAS_VIEW_PAGER
     * true, CURRENT_POSITION_POI 2, ID_SHARE_POI -1 and mess "hi".
     */
    private static Bundle buildArguments(final int mode, final int poiId, final int subjectId, final boolean hasViewPager, final int currentPosition, final int sharePoiId,
            final String message, final boolean mapMode, final int mPoiId,
            final String filter, final boolean fromSuggestion, final double latitude, final double longitude,
            final boolean takeFirstCurrentDayNumber, final String municipalityKey) {
        final Bundle arg = new Bundle();
        // These key strings must match what the child fragments read, such as mode_poi_dialog in
        // onActivityCreated and KY_HAS_VIEW_PAGER and ID_POI_KEY in TripPoiFragment.
        arg.putInt("mode_poi_dialog", mode);
        arg.putInt("ID_M_POI_KEY", mPoiId);
        arg.putInt("ID_POI_KEY", poiId);
        arg.putInt("SUBJECT_ID_MTRIP_1", subjectId);
        arg.putBoolean("KY_HAS_VIEW_PAGER", hasViewPager);
        arg.putInt("CURRENT_POSITION_POI", currentPosition);
        arg.putInt("ID_SHARE_POI", sharePoiId);
        arg.putBoolean("KY_MAP_MODE", mapMode);
        arg.putString("mess", message);
        arg.putString("KEY_FILTER", filter);
        arg.putBoolean("IS_FROM_SUGGES", fromSuggestion);
        arg.putDouble("com.velbevik.osm.views.latitude", latitude);
        arg.putDouble("com.velbevik.osm.views.longitude", longitude);
        arg.putString("current_municipality_key", municipalityKey);
        arg.putBoolean("takeFirstCurrentDayNumber", takeFirstCurrentDayNumber);
        return arg;
    }

    /**
     * The only show method that sets takeFirstCurrentDayNumber to true. It also passes subject 0
     * and turns the view pager off.
     */
    public static void showVoyagePoi(final int poiId, final int currentPosition, final int sharePoiId, final FragmentManager fm) {
        showFragment(buildArguments(31000, poiId, 0, false, currentPosition, sharePoiId, null, false, -1, null, false, -500, -500, true, null), fm);
    }

    /**
     * The caller chooses the mode, sharePoiId is fixed at -1, and the message, filter and
     * municipality key are forwarded as given.
     */
    public static void showFilteredPoi(final int mode, final int poiId, final int subjectId, final int currentPosition, final String message, final String filter, final String municipalityKey,
            final FragmentManager fm) {
        showFragment(buildArguments(mode, poiId, subjectId, true, currentPosition, -1, message, false, -1, filter, false, -500, -500, false, municipalityKey), fm);
    }

    public static void showSearchPoi(final int poiId, final int subjectId, final int currentPosition, final String message, final FragmentManager fm) {
        showFragment(buildArguments(9100, poiId, subjectId, true, currentPosition, -1, message, false, -1, null, false, -500, -500, false, null), fm);
    }

    public static void showPoiInMapMode(final int mode, final int poiId, final int subjectId, final int currentPosition, final boolean mapMode, final String filter,
            final FragmentManager fm) {
        showFragment(buildArguments(mode, poiId, subjectId, true, currentPosition, -1, null, mapMode, -1, filter, false, -500, -500, false, null), fm);
    }

    /**
     * The only show method that passes caller-given coordinates instead of -500.
     */
    public static void showPoiAtLocation(final int mode, final int poiId, final int subjectId, final int currentPosition, final double latitude, final double longitude,
            final FragmentManager fm) {
        showFragment(buildArguments(mode, poiId, subjectId, true, currentPosition, -1, null, false, -1, null, false, latitude, longitude, false, null), fm);
    }

    public static void showSuggestedPoi(final int poiId, final int subjectId, final int currentPosition, final boolean fromSuggestion, final FragmentManager fm) {
        showFragment(buildArguments(21000, poiId, subjectId, true, currentPosition, -1, null, false, -1, null, fromSuggestion, -500, -500, false, null), fm);
    }

    public static void showPoiWithShare(final int mode, final int poiId, final int subjectId, final int currentPosition, final int mPoiId, final int sharePoiId, final FragmentManager fm) {
        showFragment(buildArguments(mode, poiId, subjectId, true, currentPosition, sharePoiId, null, false, mPoiId, null, false, -500, -500, false, null), fm);
    }

    /**
     * Mode 161000 is not one of the three modes onActivityCreated tests for, so this dialog gets
     * PoiListFragment as its child.
     */
    public static void showCouponPoi(final int poiId, final int currentPosition, final int mPoiId, final String message, final FragmentManager fm) {
        showFragment(buildArguments(161000, poiId, -1, true, currentPosition, -1, message, false, mPoiId, null, false, -500, -500, false, null), fm);
    }

    /**
     * Resolves the key to a POI id and subject off the main thread, then opens the pager with the
     * result. Any exception, including one from a null key or a key shorter than 12 characters, is
     * logged and yields null, which makes onResult return without showing anything.
     */
    public static void showFromKey(final String key, final int mode, final BaseMainMtripActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask<Integer[]>() {
            @Override public final Integer[] compute() throws Exception {
                try {
                    // the numeric id follows a 12-character prefix
                    final String s = key.substring(12);
                    return Poi.findPoiKeyAndSubject(SuggestionDao.getInstance(activity.getApplicationContext()), TextUtils2.toInt(s, -1));
                } catch (final Exception exception) {
                    ExceptionReporter.logException(exception, false);
                }
                return null;
            }

            // The activity is checked again because it may have finished while the task ran.
            // ids[0] is used as the POI id and ids[1] as the subject, opened without a view pager
            // at position 0.
            @Override public final void onResult(final Integer[] ids) {
                super.onResult(ids);
                if (activity == null || activity.isFinishing() || ids == null) {
                    return;
                }
                showPoiPager(mode, ids[0].intValue(), ids[1].intValue(), false, 0, activity.getSupportFragmentManager());
            }
        });
    }

    /**
     * The general form, also used by showFromKey: the caller picks the mode and whether pages
     * swipe, and every optional value keeps its default.
     */
    public static void showPoiPager(final int mode, final int poiId, final int subjectId, final boolean hasViewPager, final int currentPosition, final FragmentManager fm) {
        showFragment(buildArguments(mode, poiId, subjectId, hasViewPager, currentPosition, -1, null, false, -1, null, false, -500, -500, false, null), fm);
    }

    @Override public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.poi_dialog, container, false);
    }

    /**
     * This also runs after recreation, when the child fragment manager has already restored the
     * child. The container check stops a second list being added on top of it.
     */
    @Override public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container) != null) {
            return;
        }
        final FragmentTransaction fm = getChildFragmentManager().beginTransaction();
        final Bundle arg = getArguments();
        Fragment f;
        // Without arguments the generic list is created and gets null arguments too. A Bundle that
        // lacks the mode key reads 0 and likewise gets the generic list.
        if (arg == null) {
            f = new PoiListFragment();
        } else {
            // coupon modes get the coupon list, every other mode the generic POI list
            f = arg.getInt("mode_poi_dialog") != 1520040 && arg.getInt("mode_poi_dialog") != 15200405
                    && arg.getInt("mode_poi_dialog") != 15200430 ? new PoiListFragment() : new CouponListFragment();
        }
        // The child gets the dialog's own Bundle, so both read the same mode and ids.
        f.setArguments(arg);
        fm.add(R.id.fragment_container, f);
        fm.commit();
    }

    /**
     * Forwards the request only when the parent fragment implements the listener. When the dialog
     * is shown through an activity's fragment manager, as showFromKey does, there is no parent and
     * the call is dropped.
     */
    @Override public final void onRefreshRequested() {
        if (getParentFragment() instanceof PoiRefreshListener) {
            ((PoiRefreshListener) getParentFragment()).onRefreshRequested();
        }
    }
}
