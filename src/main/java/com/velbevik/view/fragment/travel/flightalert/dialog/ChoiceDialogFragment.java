/*
 * Builds a dialog with two fields for typing an invitee by hand and sends the result back to the
 * fragment that opened it. show stores the row position in the arguments, and onCreateDialog reads
 * it back and builds the fields. The Save button passes the trimmed text, with that position, to
 * the parent's Listener.
 */
package com.velbevik.view.fragment.travel.flightalert.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.travel.flight.Invitee;
import com.tahiti.R;

/**
 * Lets the user type an invitee for a flight row, a name and an email. Saving hands the person
 * with the row position to the parent fragment's Listener. As for a picked contact, the name goes
 * into last_name.
 */
public class ChoiceDialogFragment extends DialogFragment {

    /**
     * The parent fragment implements this. Save calls it only when getParentFragment() is a
     * Listener, so a dialog shown from another host saves nothing. This dialog always passes a
     * non-null person.
     */
    public interface Listener {
        void onPersonUpdated(int adapterItemPosition, @Nullable Invitee person);
    }

    public static void show(FragmentManager fragmentManager, int adapterItemPosition) {
        DialogHelper.presentFragment(fragmentManager, ChoiceDialogFragment.class.toString());
        ChoiceDialogFragment fragment = new ChoiceDialogFragment();
        Bundle args = new Bundle();
        // The position is kept in the arguments, so it is restored with the fragment after
        // recreation, such as a rotation, and is passed back unchanged to onPersonUpdated.
        args.putInt("position", adapterItemPosition);
        fragment.setArguments(args);
        fragment.show(fragmentManager, ChoiceDialogFragment.class.toString());
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Arguments are set only in show, so creating this fragment any other way leaves
        // getArguments() null here.
        final int position = getArguments().getInt("position");
        final EditText nameField = new EditText(requireContext());
        nameField.setHint(R.string.Traveler);
        nameField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        final EditText emailField = new EditText(requireContext());
        emailField.setHint(R.string.Email);
        emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        LinearLayout fields = new LinearLayout(requireContext());
        fields.setOrientation(LinearLayout.VERTICAL);
        fields.addView(nameField);
        fields.addView(emailField);
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.Manual_adding)
                .setView(fields)
                .setPositiveButton(R.string.Save, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty fields are not rejected. Blank input still produces an Invitee
                        // holding empty strings after trim.
                        if (getParentFragment() instanceof Listener)
                            ((Listener) getParentFragment()).onPersonUpdated(position,
                                    new Invitee(null, nameField.getText().toString().trim(), emailField.getText().toString().trim()));
                    }
                })
                .setNegativeButton(R.string.Cancel, null)
                .create();
    }
}
