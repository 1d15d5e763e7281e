/*
 * Waiting dialog that saves the current trip as an itinerary by starting a sync with code 11,
 * first asking for a name when the trip has none. Results come back through logInfo and logError:
 * code 570139 in logInfo closes the dialog, and code 570139 in logError carries the name to apply
 * before syncing. An abort broadcast is treated here as a successful save and reported to a
 * SaveItineraryListener.
 */
package com.velbevik.view.fragment.dialogs;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.SyncLauncher;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.fragment.dialog.ItineraryNameDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class SaveItineraryDialog extends BaseWaitingTaskDialog {

    @Override
    public final void onProgress(int percent) {
        //no-op
    }

    /**
     * Only code 570139 reacts; every other info code is ignored.
     */
    @Override
    public final void logInfo(int code, String message, Object data) {
        if (code == 570139) {
            dismiss();
        }
    }

    @Override
    public final void logError(int messageID, String name, Object exception) {
        // A missing-information error reopens the name prompt, this time in the activity's
        // fragment manager.
        if (messageID == R.string.Missing_informations) {
            ItineraryNameDialog.newInstance(getString(R.string.Name_your_itinerary_before_saving)).show(getActivity().getSupportFragmentManager(),
                    ItineraryNameDialog.class.toString());
            return;
        }
        if (messageID == 570139) {
            if (TextUtils2.isBlank(name)) {
                MessageDialog.presentOrReportError(R.string.Missing_informations, getString(R.string.OK),
                        getString(R.string.Please_fill_every_fields), getActivity().getSupportFragmentManager());
            } else {
                SuggestionDao dao = SuggestionDao.getInstance(getContext());
                Trip current = Trip.getCurrent(dao);
                // Renames only when the name differs ignoring case. The in-memory trip takes the
                // new name even if renameTrip returns false, and main trips are touched only when
                // it returns true.
                if (!name.equalsIgnoreCase(current.name)) {
                    current.name = name;
                    if (Trip.renameTrip(dao, name, current.pk, current.shareId)) {
                        Trip.touchMainTrips(dao);
                    }
                }
                SyncLauncher.startSync(getContext(), 11);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A blank current trip name shows the name prompt instead of syncing; otherwise the save
        // sync starts at once.
        if (TextUtils2.isBlank(Trip.getCurrent(SuggestionDao.getInstance(getContext())).name)) {
            ItineraryNameDialog.newInstance(getString(R.string.Name_your_itinerary_before_saving)).show(getChildFragmentManager(),
                    ItineraryNameDialog.class.toString());
        } else {
            SyncLauncher.startSync(getContext(), 11);
        }
    }

    public static void showDialog(FragmentManager fm) {
        DialogHelper.presentFragment(fm, SaveItineraryDialog.class.toString());
        SaveItineraryDialog dialog = new SaveItineraryDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fm, SaveItineraryDialog.class.toString());
    }

    /**
     * Logs a save_item analytics event and toasts that the itinerary is saved. It then notifies
     * the parent fragment if it listens, otherwise the activity.
     */
    @Override
    protected final void onAbort() {
        AnalyticsHelper.logEvent(getContext(), "save_item",
                new BundleBuilder().putString("item_category", "itinerary").bundle);
        TripHelper.showShortToastRes(R.string.Your_Itinerary_has_been_saved, getActivity());
        if (getParentFragment() instanceof SaveItineraryListener) {
            ((SaveItineraryListener) getParentFragment()).onItinerarySaved();
        } else if (getActivity() instanceof SaveItineraryListener) {
            ((SaveItineraryListener) getActivity()).onItinerarySaved();
        }
        dismiss();
    }

    public interface SaveItineraryListener {

        void onItinerarySaved();

    }
}
