/*
 * Handles the confirm button of AddToTripDialog. It reads the period from the DateSelector, and
 * the period type either from the dialog's list or from the id fixed when the dialog was built. It
 * then reports both to a TripSelectionListener on the parent fragment or the activity.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.velbevik.tools.TripHelper;
import com.velbevik.view.date.DateSelector;
import com.tahiti.R;

final class PositiveClickListener implements DialogInterface.OnClickListener {

    private final AddToTripDialog owner;

    private final DateSelector picker;

    /**
     * Period-type id chosen in buildDialog when exactly one existed; it is -1 when the user must
     * pick from the list.
     */
    private final int selectedId;

    public PositiveClickListener(final AddToTripDialog dialogFragment,
                                   final DateSelector picker,
                                   final int selectedId) {
        this.owner = dialogFragment;
        this.picker = picker;
        this.selectedId = selectedId;
    }

    @Override
    public final void onClick(final DialogInterface dialog, final int which) {
        try {

            if (owner.isActivityGone()) {
                return;
            }

            // The selector's zero-based index becomes one-based, so 0 becomes 1, while -1 for no
            // selection is kept.
            int periodType = picker.getSelectedIndex();

            if (periodType != -1) {
                periodType = periodType + 1;
            }

            final AlertDialog alertDialog = (AlertDialog) dialog;
            ListView lv = alertDialog.getListView();
            int groupId = selectedId;

            // When the dialog carries the period-type list, the first column of the checked row
            // overrides selectedId.
            if (lv != null) {
                final Cursor cursor = (Cursor) lv.getAdapter().getItem(lv.getCheckedItemPosition());
                groupId = cursor.getInt(0);
            }

            // Disabling the button stops a second tap from reporting the selection again.
            if (owner.positiveButton != null) {
                owner.positiveButton.setEnabled(false);
            }

            // The parent fragment takes precedence over the activity; if neither implements the
            // listener, nothing is reported.
            if (owner.getParentFragment() instanceof AddToTripDialog.TripSelectionListener) {

                ((AddToTripDialog.TripSelectionListener) owner.getParentFragment()).onSelectionMade(periodType, groupId);

            } else if (owner.getActivity() instanceof AddToTripDialog.TripSelectionListener) {

                ((AddToTripDialog.TripSelectionListener) owner.getActivity()).onSelectionMade(periodType, groupId);
            }

        } catch (Exception e) {
            // Any failure while reading or reporting the choice shows a long error toast instead
            // of propagating.
            TripHelper.showLongToast(owner.getString(R.string.Application_error___Please_try_again___If_it_continues_please_contact_mTrip_s_support_at_STRING, "support@tripapp.example"), owner.getActivity());
        }
    }
}
