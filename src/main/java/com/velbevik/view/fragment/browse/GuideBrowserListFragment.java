/*
 * Drives the main guide browse list and adapts its buttons, back handling and navigation to the
 * browse mode (ScreenOrigin) and to whether the current subject is locked. The base fragment's
 * setup calls configure the add and map buttons and attach listener objects that call back into
 * the static onActionButtonClick and onMapButtonClick. An expandedMode flag, changed only through
 * setMunicipalityEnabled, is collapsed by back, by the favourite button and by locked-subject
 * actions. The key methods build session keys from mode, subject id, activity class name and app
 * name, so saved search, selection and category state stays separate for each combination.
 */
package com.velbevik.view.fragment.browse;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.DistanceDateSource;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserListActivity;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.fragment.dialog.DateSelectionDialog;
import com.velbevik.view.fragment.dialog.SubjectCategoryDialog;
import com.velbevik.view.map.GuideBrowserMapActivity;
import com.tahiti.R;

public class GuideBrowserListFragment extends GuideBrowserFragment implements DateSelectionDialog.ActionListener, SubjectCategoryDialog.CategorySelectListener {
    @Override
    public final void onDatesSelected(int selectionType, int selectionId, int value) {
        ViewUtils.runBooleanTaskAsync((BaseMtripActivity) getActivity(), selectionType, selectionId, value);
        if (this.browseMode == ScreenOrigin.ACCOMODATION_GENIUS) {
            ActivityNavigator.openTripGenius(-1, true, getActivity());
        } else {
            ActivityNavigator.openTripOrMap(true, getActivity());
        }
    }

    @Override
    public final boolean handleBackPressed() {
        // Search state is cleared and the selection key dropped on every back press, before
        // deciding whether the press is consumed; keepScrollPosition is set so a redraw keeps the
        // list where it was.
        saveSearchState(false);
        this.session.removeKey(getSelectionKey());
        this.keepScrollPosition = true;
        // An expanded list with at least one item collapses first and consumes the press; the
        // adapter null check matters because setMunicipalityEnabled dereferences the adapter.
        if (this.expandedMode && this.adapter != null && this.adapter.getItemCount() > 0) {
            setMunicipalityEnabled(false);
            return true;
        } else if (this.searchOpen) {
            closeSearch(true);
            return true;
        } else {
            // The category key is removed only when nothing was collapsed or closed, and false
            // leaves the back press to the caller.
            this.session.removeKey(getCategoryKey());
            return false;
        }
    }

    @Override
    public final boolean isHighlightEnabled() {
        return false;
    }

    @Override
    final void refreshItems(int titleResId, int defaultCategoryId, String query) {
        // Forwards the title, defaults, query and the fragment's current subject, search, mode and
        // municipality state to ItemBinder, together with the child fragment manager and hosting
        // activity.
        ItemBinder.handleAction(titleResId, this.subjectId, this.searchOpen, this.browseMode, this.searchQuery, defaultCategoryId, query, this.selectedMunicipality, getChildFragmentManager(), (BaseMtripActivity) getActivity());
    }

    @Override
    final void setupAddButton(View item) {
        // A locked subject turns the button into a labelled action. Event or tour subjects
        // hide it; otherwise browseMode decides. The click listener is set in every case, even
        // when the button is hidden.
        if (this.subject != null && this.subject.isLocked) {
            // Modes that finish or return from the screen get a styled Done label; every other
            // mode gets a plain label without the callout style.
            switch (this.browseMode) {
                case ACCOMODATION_GENIUS:
                case ACCOMODATION:
                case ADD_TO_MY_TRIP:
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                    // Items that are not a TextView keep their current text and visibility in this
                    // branch.
                    if (item instanceof TextView) {
                        TextView textView = (TextView) item;
                        textView.setText(getString(R.string.Done));
                        ViewUtils.applyCalloutStyle(textView);
                        textView.setVisibility(View.VISIBLE);
                    }
                    break;
                default:
                    if (item instanceof TextView) {
                        TextView textView2 = (TextView) item;
                        textView2.setText("\"");
                        textView2.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        } else if (this.subject != null && (this.subject.isEvent() || this.subject.isTour())) {
            item.setVisibility(View.GONE);
        } else if (this.browseMode != null) {
            switch (this.browseMode) {
                case ADD_TO_MY_TRIP:
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                    if (item instanceof TextView) {
                        TextView textView = (TextView) item;
                        textView.setText(getString(R.string.Done));
                        ViewUtils.applyCalloutStyle(textView);
                        textView.setVisibility(View.VISIBLE);
                    }
                    break;
                case GUIDE:
                    item.setVisibility(View.VISIBLE);
                    break;
                default:
                    break;
            }
        }
        // GuideListActionListener sends the click to onActionButtonClick, not to onAddPlaceClick.
        item.setOnClickListener(new GuideListActionListener(this));
    }

    @Override
    final void setupMapButton(View item) {
        // A locked subject never shows the map. Otherwise add-to-trip modes show it, GUIDE hides
        // it, and other modes keep the layout's visibility.
        if (this.subject != null && this.subject.isLocked) {
            item.setVisibility(View.GONE);
        } else {
            switch (this.browseMode) {
                case ADD_TO_MY_TRIP:
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                    item.setVisibility(View.VISIBLE);
                    break;
                case GUIDE:
                    item.setVisibility(View.GONE);
                    break;
                default:
                    break;
            }
        }
        // The listener is attached even when the button is hidden; a click opens
        // GuideBrowserMapActivity through onMapButtonClick.
        item.setOnClickListener(new GuideListMapListener(this));
    }

    /**
     * Sets expandedMode and has the adapter rebind every row so the rows reflect it; the adapter
     * must already exist.
     */
    final void setMunicipalityEnabled(boolean enabled) {
        this.expandedMode = enabled;
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public final void onAddPlaceClick() {
        // For a locked subject the result matches the locked branch of onActionButtonClick:
        // accommodation modes finish the activity, add-to-trip modes return RESULT_OK and open the
        // trip or map, and other modes toggle expanded mode.
        if (this.subject != null && this.subject.isLocked) {
            switch (this.browseMode) {
                case ACCOMODATION_GENIUS:
                case ACCOMODATION:
                    getActivity().finish();
                    return;
                case ADD_TO_MY_TRIP:
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                    getActivity().setResult(Activity.RESULT_OK);
                    ActivityNavigator.openTripOrMap(true, getActivity());
                    return;
                default:
                    setMunicipalityEnabled(!this.expandedMode);
                    return;
            }
        }
        // Unlocked subjects are handed to ItemBinder with the subject id and mode.
        ItemBinder.handleTourAction(this.subjectId, this.browseMode, this);
    }

    @Override
    final SectionedCursorAdapter createAdapter() {
        // The column count comes from getColumnCount, so GUIDE mode gets the grid count and other
        // modes the base count.
        return new GuideListAdapter(getColumnCount());
    }

    @Override
    public void onClick(View v) {
        // Collapsing first means the base handler runs with expandedMode already false; other
        // clicks pass straight through.
        if (this.expandedMode && v.getId() == R.id.loadFavoriteBtn) {
            setMunicipalityEnabled(false);
        }
        super.onClick(v);
    }

    @Override
    public final void logError(int errorCode, String errorMessage, Object extra) {
        // Errors that arrive after the activity is gone are dropped and never reach the base
        // handler.
        if (isActivityGone()) {
            return;
        }
        // Error code 45 becomes navigation instead of base handling: genius mode reopens trip
        // genius with -1, and any other mode opens the journal main screen.
        if (errorCode == 45) {
            switch (this.browseMode) {
                case ACCOMODATION_GENIUS:
                    ActivityNavigator.openTripGenius(-1, true, getActivity());
                    return;
                default:
                    ActivityNavigator.openJournalMain(getActivity());
                    return;
            }
        }
        super.logError(errorCode, errorMessage, extra);
    }

    @Override
    public final CursorSource getQueryHelper() {
        // Builds a new DistanceDateSource on each call from the userLocation held at that moment.
        return new DistanceDateSource(this.userLocation);
    }

    @Override
    public final String getSelectionKey() {
        // Without a subject id (-1) or a mode the key is empty. For example, a mode whose
        // toString() is GUIDE with subject 12 gives current_selection_GUIDE_12_ followed by
        // AppSettings2.appName; the getInstance result is discarded and only the static appName is
        // read.
        if (this.subjectId == -1 || this.browseMode == null) {
            return "";
        }
        String modeName = this.browseMode.toString();
        int subjectId = this.subjectId;
        AppSettings2.getInstance(getContext());
        return "current_selection_" + modeName + "_" + subjectId + "_" + AppSettings2.appName;
    }

    @Override
    public final String getCategoryKey() {
        // Uses the selection key's scheme with the current_category_key_ prefix, so the category
        // choice is kept per mode and subject.
        if (this.subjectId == -1 || this.browseMode == null) {
            return "";
        }
        String modeName = this.browseMode.toString();
        int subjectId = this.subjectId;
        AppSettings2.getInstance(getContext());
        return "current_category_key_" + modeName + "_" + subjectId + "_" + AppSettings2.appName;
    }

    @Override
    public final String getOptionsKey() {
        // Options key per mode and subject, empty under the same conditions as the selection key.
        if (this.subjectId == -1 || this.browseMode == null) {
            return "";
        }
        String modeName = this.browseMode.toString();
        int subjectId = this.subjectId;
        AppSettings2.getInstance(getContext());
        return "optComp_new_" + modeName + "_" + subjectId + "_" + AppSettings2.appName;
    }

    @Override
    public final String getEndDateKey() {
        // The start and end date keys depend only on the subject id, not on the mode, so every
        // browse mode of one subject shares the same saved dates.
        if (this.subjectId == -1) {
            return "";
        }
        int subjectId = this.subjectId;
        AppSettings2.getInstance(getContext());
        return "optComp_new_enddate_1000_" + subjectId + "_" + AppSettings2.appName;
    }

    @Override
    public final String getStartDateKey() {
        // Mirrors the end date key with a startdate segment and is likewise empty only when
        // subjectId is -1.
        if (this.subjectId == -1) {
            return "";
        }
        int subjectId = this.subjectId;
        AppSettings2.getInstance(getContext());
        return "optComp_new_startdate_1000_" + subjectId + "_" + AppSettings2.appName;
    }

    @Override
    public final String getMessageKey() {
        // The message and search-open keys vary by mode alone, so they are shared by all subjects
        // browsed in the same mode.
        if (this.browseMode == null) {
            return "";
        }
        String modeName = this.browseMode.toString();
        AppSettings2.getInstance(getContext());
        return "mess" + modeName + "_" + AppSettings2.appName;
    }

    @Override
    public final String getSearchOpenKey() {
        if (this.browseMode == null) {
            return "";
        }
        String modeName = this.browseMode.toString();
        AppSettings2.getInstance(getContext());
        return "is_search_open" + modeName + "_" + AppSettings2.appName;
    }

    @Override
    public final String getTagKey() {
        // Never empty: it is built only from the activity class name and app name, so a single tag
        // covers every mode and subject.
        String canonicalName = GuideBrowserListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "KY_KEY_TAG_" + canonicalName + "_" + AppSettings2.appName;
    }

    @Override
    public final String getMunicipalityKey() {
        // Keyed by subject and activity class name but not by mode, so all modes of one subject
        // share a municipality; it is still empty when the subject or mode is missing.
        if (this.subjectId == -1 || this.browseMode == null) {
            return "";
        }
        String canonicalName = GuideBrowserListActivity.class.getName();
        int subjectId = this.subjectId;
        AppSettings2.getInstance(getContext());
        return "current_municipality_key_" + canonicalName + "_" + subjectId + "_" + AppSettings2.appName;
    }

    @Override
    public final String getPoiIdKey() {
        // The POI id and position keys combine mode and class name without the subject, so they
        // persist across subject changes within one mode.
        ScreenOrigin mode = this.browseMode;
        if (mode == null) {
            return "";
        }
        String modeName = mode.toString();
        String canonicalName = GuideBrowserListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "id_poi_key_of_br_" + modeName + "_" + canonicalName + "_" + AppSettings2.appName;
    }

    @Override
    public final String getClassName() {
        return GuideBrowserListActivity.class.getName();
    }

    @Override
    public final String getPositionKey() {
        ScreenOrigin mode = this.browseMode;
        if (mode == null) {
            return "";
        }
        String modeName = mode.toString();
        String canonicalName = GuideBrowserListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "CURRENT_POSITION_POI_" + modeName + "_" + canonicalName + "_" + AppSettings2.appName;
    }

    @Override
    public final String getCurrentSubjectKey() {
        // Built from mode and class name, so the current subject is remembered per mode.
        String modeName = this.browseMode.toString();
        String canonicalName = GuideBrowserListActivity.class.getName();
        AppSettings2.getInstance(getContext());
        return "KY_CURRENT_SUBJECT_" + modeName + "_" + canonicalName + "_" + AppSettings2.appName;
    }

    @Override
    protected final int getColumnCount() {
        // GUIDE mode asks ViewUtils for a grid column count from the context; every other mode
        // uses the base fragment's count.
        return this.browseMode == ScreenOrigin.GUIDE ? ViewUtils.getGridColumnCount(getContext()) : super.getColumnCount();
    }

    /**
     * Called by GuideListActionListener for the add button. A locked subject leads to the same
     * three outcomes as the locked branch of onAddPlaceClick.
     */
    static void onActionButtonClick(GuideBrowserListFragment fragment) {
        if (fragment.subject != null && fragment.subject.isLocked) {
            switch (fragment.browseMode) {
                case ACCOMODATION_GENIUS:
                case ACCOMODATION:
                    fragment.getActivity().finish();
                    return;
                case ADD_TO_MY_TRIP:
                case ADD_TO_MY_TRIP_FROM_FAVORITE:
                    fragment.getActivity().setResult(Activity.RESULT_OK);
                    ActivityNavigator.openTripOrMap(true, fragment.getActivity());
                    return;
                default:
                    fragment.setMunicipalityEnabled(!fragment.expandedMode);
                    return;
            }
        }
        // Unlocked subjects: accommodation modes open the provider owner dialog, add-to-trip modes
        // return RESULT_OK and open the trip or map, and unlisted modes return RESULT_OK and
        // finish.
        switch (fragment.browseMode) {
            case ACCOMODATION_GENIUS:
            case ACCOMODATION:
                ActivityNavigator.showProviderOwnerDialog(fragment.subjectId, true, fragment.getChildFragmentManager(), (BaseMtripActivity) fragment.getActivity());
                return;
            case ADD_TO_MY_TRIP:
            case ADD_TO_MY_TRIP_FROM_FAVORITE:
                fragment.getActivity().setResult(Activity.RESULT_OK);
                ActivityNavigator.openTripOrMap(true, fragment.getActivity());
                return;
            case GUIDE:
                // GUIDE is the only mode that saves search state, with true, before opening the
                // provider owner dialog.
                fragment.saveSearchState(true);
                ActivityNavigator.showProviderOwnerDialog(fragment.subjectId, true, fragment.getChildFragmentManager(), (BaseMtripActivity) fragment.getActivity());
                return;
            default:
                fragment.getActivity().setResult(Activity.RESULT_OK);
                fragment.getActivity().finish();
                return;
        }
    }

    static void onMapButtonClick(GuideBrowserListFragment fragment) {
        ActivityNavigator.startActivityClass(GuideBrowserMapActivity.class, true, fragment.getActivity());
    }
}
