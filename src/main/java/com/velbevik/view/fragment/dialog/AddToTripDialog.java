/*
 * Builds an alert dialog in which the user picks a date period and, when needed, a period type
 * before adding something to the trip. buildDialog wires a DateSelector into the inflated layout
 * and loads period types from a cursor filtered by an int stored under getPoiKey. It then hands
 * the choice to PositiveClickListener, NegativeClickListener and TripDialogShowListener.
 * TripDialogShowListener stores the positive button on this fragment so PositiveClickListener can
 * disable it. The stored key is removed on dismiss, and any cursor attached to the list is closed
 * in onDestroy.
 */
package com.velbevik.view.fragment.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.PeriodTypeQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.TitledItem;
import com.velbevik.view.date.DateSelector;
import com.tahiti.R;

public class AddToTripDialog extends MessageDialog implements TitledItem {

    /**
     * Set by TripDialogShowListener once the dialog is shown and cleared in onDestroy; it is null
     * before the dialog is shown.
     */
    Button positiveButton;

    /**
     * Cursor that backs the single-choice list, kept so that onDestroy can close it.
     */
    private Cursor periodTypeCursor;

    public static void showDialog(final FragmentManager fragmentManager) {

        MessageDialog.presentFragment(fragmentManager, AddToTripDialog.class.toString());
        AddToTripDialog dialog = new AddToTripDialog();

        Bundle args = new Bundle();

        args.putInt("facebook-session", 4223);
        dialog.setArguments(args);
        dialog.show(fragmentManager, AddToTripDialog.class.toString());
    }

    /**
     * Keys are built from the runtime class name and AppSettings2.appName, so they differ for each
     * subclass and each app.
     */
    @Override
    public final String getCurrentSubjectKey() {
        String lPrefix = this.getClass().getName();
        // loads the static app name
        AppSettings2.getInstance(this.getContext());
        return "KY_CURRENT_SUBJECT_" + lPrefix + "_" + AppSettings2.appName;
    }

    /**
     * This dialog uses no category key or municipality key.
     */
    @Override
    public final String getCategoryKey() {
        return null;
    }

    @Override
    public final String getMunicipalityKey() {
        return null;
    }

    @Override
    public final String getPositionKey() {
        String lPrefix = this.getClass().getName();
        AppSettings2.getInstance(this.getContext());
        return ("CURRENT_POSITION_POI_" + lPrefix + "_" + AppSettings2.appName);
    }

    public interface TripSelectionListener {
        void onSelectionMade(final int pPeriodType, final int pGroupId);
    }

    /**
     * Settings key whose stored int filters the period-type query in buildDialog; 0 is used when
     * the key is absent.
     */
    private String getPoiKey() {
        String lPrefix = this.getClass().getName();
        AppSettings2.getInstance(this.getContext());
        return ("id_poi_key_of_br_" + lPrefix + "_" + AppSettings2.appName);
    }

    @Override
    public void onDismiss(final DialogInterface dialog) {

        // The stored key is removed only while the activity is still attached, because getContext
        // is needed to reach the settings.
        if (!isActivityGone()) {
            AppSettings.getInstance(getContext()).removeKey(getPoiKey());
        }

        super.onDismiss(dialog);
    }

    @Override
    public final AlertDialog buildDialog() {

        View addToTripPopUpView = getActivity().getLayoutInflater().inflate(R.layout.add_to_trip_pop_up_new, null);

        // The date listener is the parent fragment if it implements DateSelectorListener,
        // otherwise the activity if it does, otherwise none.
        DateSelector picker = (getParentFragment() instanceof DateSelector.DateSelectorListener)
                ? new DateSelector(addToTripPopUpView, SuggestionDao.getInstance(getContext()), (DateSelector.DateSelectorListener) getParentFragment(), false, true)
                : ((getActivity() instanceof DateSelector.DateSelectorListener)
                    ? new DateSelector(addToTripPopUpView, SuggestionDao.getInstance(getContext()), (DateSelector.DateSelectorListener) getActivity(), false, true)
                    : new DateSelector(addToTripPopUpView, SuggestionDao.getInstance(getContext()), null, false, true));

        Cursor pcats = PeriodTypeQueries.getPeriodTypeCursor(SuggestionDao.getInstance(getContext()), AppSettings.getInstance(getContext()).getInt(getPoiKey(), 0));

        int selected = -1;

        // With more than one period type, selected stays -1 and the user must choose from a list.
        // With exactly one row, its first column becomes the selection and the cursor is closed.
        if (pcats != null && pcats.getCount() > 1) {

        } else if (pcats != null && pcats.moveToFirst()) {

            selected = pcats.getInt(0);
            CommonUtils.closeCursor(pcats);
        }

        Activity activity = getActivity();

        final AlertDialog.Builder alb = new AlertDialog.Builder(activity, R.style.MtripAlertDialogStyle);
        alb.setView(addToTripPopUpView);

        alb.setPositiveButton(R.string.Add_to_the_trip, new PositiveClickListener(this, picker, selected));

        alb.setNegativeButton(R.string.Cancel, new NegativeClickListener(this));

        // A selection of 0 or less attaches the cursor as a single-choice list, with the first row
        // checked and labels taken from ZPERIODTYPE_ZNAME. Tapping a row only moves the check, and
        // PositiveClickListener reads the checked row on confirm.
        if (selected <= 0) {

            alb.setSingleChoiceItems(pcats, 0, "ZPERIODTYPE_ZNAME", NoOpClickListener.INSTANCE);
            this.periodTypeCursor = pcats;
        }

        AlertDialog dialog = alb.create();

        // Button styling, and capturing the positive button, wait for the show event.
        dialog.setOnShowListener(new TripDialogShowListener(this, dialog));

        return dialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.positiveButton = null;
        if (this.periodTypeCursor != null) {
            CommonUtils.closeCursor(this.periodTypeCursor);
            this.periodTypeCursor = null;
        }
    }
}
