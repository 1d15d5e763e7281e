/*
 * Builds an alert dialog that asks for one line of text, with the title, initial value, hint and
 * input type passed in fragment arguments. Helper listeners do the work: one keeps the keyboard up
 * on focus changes, one fills in the initial text and watches edits once the dialog shows, and the
 * two buttons deliver a result, hide the keyboard and dismiss.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatEditText;

import com.velbevik.tools.CommonUtils;
import com.tahiti.R;

public class ItineraryNameDialog extends MessageDialog {

    /**
     * All settings travel in the argument bundle, so they survive the fragment being recreated;
     * "facebook-session" is set to the fixed value 570139.
     */
    public static ItineraryNameDialog newInstance(final String title, final String text, final int inputType, final String hint) {
        ItineraryNameDialog fragment = new ItineraryNameDialog();
        Bundle args = new Bundle();
        args.putInt("facebook-session", 570139);
        args.putString("title_key", title);
        args.putString("KY_TEXT_VALUE", text);
        args.putInt("inputType", inputType);
        args.putString("hint", hint);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        CommonUtils.hideKeyboardFromFocus(getActivity());
        super.onDismiss(dialog);
    }

    public static ItineraryNameDialog newInstance(final String title) {
        // Uses empty initial text and hint, and -1 to keep the field's default input type.
        return newInstance(title, "", -1, "");
    }

    @Override
    protected AlertDialog buildDialog() {

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_itinerary_name, null);
        final AppCompatEditText textField = view.findViewById(R.id.textET);

        final Bundle arguments = getArguments();

        textField.setHint(arguments.getString("hint"));
        final int inputType = arguments.getInt("inputType");

        // -1 means the field keeps the input type from its layout.
        if (inputType != -1) {
            textField.setInputType(inputType);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle_white);

        builder.setPositiveButton(R.string.OK, new ItineraryNamePositiveClickListener(this, textField));
        builder.setNegativeButton(R.string.Cancel, new ItineraryNameNegativeClickListener(this));
        builder.setView(view);
        builder.setTitle(arguments.getString("title_key"));
        final AlertDialog alertDialog = builder.setMessage(arguments.getString("KY_TEXT")).create();

        // The focus listener needs the created dialog to reach its window, so it is attached after
        // create().
        textField.setOnFocusChangeListener(new ItineraryNameFocusChangeListener(alertDialog));

        alertDialog.setOnShowListener(new ItineraryNameShowListener(this, alertDialog, arguments, textField));
        return alertDialog;
    }

}
