/*
 * Shows a two-item list that asks whether to add a flight row's invitee from the contacts or by
 * hand, and reports the choice to the parent fragment. show saves the row position in the
 * arguments. Tapping an item maps it to an action code and returns both values through Listener.
 */
package com.velbevik.view.fragment.travel.flightalert.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

/**
 * Asks how to add an invitee to a flight row: from the contacts (action 101) or by hand (action
 * 10). The choice goes to the parent fragment's Listener with the row position.
 */
public class InviteeDialogFragment extends DialogFragment {

    public static final int ACTION_MANUAL = 10;
    public static final int ACTION_CONTACTS = 101;

    public interface Listener {
        void onDialogResult(int adapterItemPosition, int action);
    }

    public static void show(int adapterItemPosition, FragmentManager fragmentManager) {
        DialogHelper.presentFragment(fragmentManager, InviteeDialogFragment.class.toString());
        InviteeDialogFragment fragment = new InviteeDialogFragment();
        Bundle args = new Bundle();
        args.putInt("position", adapterItemPosition);
        fragment.setArguments(args);
        fragment.show(fragmentManager, InviteeDialogFragment.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final int position = getArguments().getInt("position");
        // Item order matters. Index 0 is Contact and maps to ACTION_CONTACTS, and any other index
        // maps to ACTION_MANUAL, so reordering this array means changing the mapping below as
        // well.
        String[] choices = {getString(R.string.Contact), getString(R.string.Manual_adding)};
        return new AlertDialog.Builder(requireContext())
                .setItems(choices, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Nothing is reported when the parent is not a Listener. Cancel has no
                        // handler, so it sends no result either.
                        if (getParentFragment() instanceof Listener)
                            ((Listener) getParentFragment()).onDialogResult(position, which == 0 ? ACTION_CONTACTS : ACTION_MANUAL);
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
