/*
 * Lists places to check in at, ordered by a LocationCursorSource from the user's location in a
 * single-column GuideListAdapter. The add button is restyled as "Done" and exits the flow through
 * CheckInBackClickListener, and the map button opens the check-in map through
 * CheckInMapClickListener. Choosing an item opens JournalEntryEditDialog, and a saved entry opens
 * the trip journal.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.cursor.CursorSource;
import com.velbevik.cursor.LocationCursorSource;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.browse.GuideBrowserCheckInListActivity;
import com.velbevik.view.component.sectioned.SectionedCursorAdapter;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalEntryEditDialog;
import com.velbevik.view.fragment.journal.list.dialog.entry.JournalNoteEditDialog;
import com.tahiti.R;

public class GuideCheckInListFragment extends GuideBrowserFragment implements JournalNoteEditDialog.EntrySaveListener {

    @Override
    public String getClassName() {
        return GuideBrowserCheckInListActivity.class.getName();
    }

    @Override
    protected boolean isGuideMode() {
        return false;
    }

    @Override
    public void initBrowseMode() {
        super.initBrowseMode();
        // The parent's choice is overwritten after it runs, so this screen always uses GUIDE mode.
        browseMode = ScreenOrigin.GUIDE;
    }

    @Override
    public CursorSource getQueryHelper() {
        return new LocationCursorSource(userLocation);
    }

    @Override
    public void onAddPlaceClick() {
        ActivityNavigator.showProviderOwnerDialog(subjectId, true, getChildFragmentManager(), (BaseMtripActivity) getActivity());
    }

    @Override
    public void readArguments() {
        super.readArguments();
        // After the parent loads the subject, its featured flag is cleared whenever a subject
        // exists.
        if (subject != null) {
            subject.isFeatured = false;
        }
    }

    @Override
    public void refreshItems(int itemKind, int id, String itemImageUrl) {
        long startDate = -1L;
        // With no arguments the date stays -1; with arguments but no "startDate" entry, getLong
        // returns 0 instead.
        if (getArguments() != null) {
            startDate = getArguments().getLong("startDate");
        }
        JournalEntryEditDialog.show(itemKind, startDate, getChildFragmentManager());
    }

    @Override
    SectionedCursorAdapter createAdapter() {
        return new GuideListAdapter(1);
    }

    @Override
    void setupAddButton(View button) {
        // Only a TextView gets the callout style and the "Done" text, but every view is shown and
        // wired, so button must not be null.
        if (button instanceof TextView) {
            TextView addButton = (TextView) button;
            ViewUtils.applyCalloutStyle(addButton);
            addButton.setText(getString(R.string.Done));
        }
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new CheckInBackClickListener(this));
    }

    @Override
    void setupMapButton(View button) {
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new CheckInMapClickListener(this));
    }

    @Override
    public void onEntrySaved(String journal, boolean creation) {
        ActivityNavigator.openTripJournal(true, getActivity());
    }

    @Override
    public boolean handleBackPressed() {
        // The search state is saved and the selection cleared on every back press; the press is
        // consumed only when an open search is closed.
        saveSearchState(false);
        session.clear(getSelectionKey());
        keepScrollPosition = true;
        if (searchOpen) {
            closeSearch(true);
            return true;
        } else {
            return false;
        }
    }
}
