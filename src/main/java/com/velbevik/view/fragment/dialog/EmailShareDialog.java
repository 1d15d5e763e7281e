/*
 * A one-or-two-row share menu built as a MessageDialog. showEmailDialog creates it with its
 * arguments and shows it under its class-name tag. buildDialog then decides from the stored
 * profile URL whether to offer a visit-page row. It wires the rows to EmailShareClickListener and
 * the show event to EmailShowListener.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.TripHelper;
import com.tahiti.R;

public class EmailShareDialog extends MessageDialog {

    /**
     * Shows the dialog for sharing by email or visiting the user page.
     * @param fragmentManager fragment manager
     */
    public static void showEmailDialog(FragmentManager fragmentManager) {
        // presentFragment receives the same tag that show uses below, so both steps refer to one
        // fragment tag.
        presentFragment(fragmentManager, EmailShareDialog.class.toString());
        final EmailShareDialog dialog = new EmailShareDialog();
        final Bundle args = new Bundle();
        args.putInt("facebook-session", -111);
        dialog.setArguments(args);
        dialog.show(fragmentManager, EmailShareDialog.class.toString());
    }

    @Override
    protected AlertDialog buildDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        String user_page = TripHelper.getUserProfileUrl(getContext());
        // A blank URL leaves only the Email row, so the listener never gets position 1. Both
        // branches still pass the URL so that the listener is built the same way.
        if (!TextUtils2.isBlank(user_page)) {
            builder.setItems(new CharSequence[]{getString(R.string.Email), getString(R.string.Visit_page)}, new EmailShareClickListener(this, user_page));
        }
        else builder.setItems(new CharSequence[]{getString(R.string.Email)}, new EmailShareClickListener(this, user_page));
        final AlertDialog alertDialog = builder.create();
        // Button styling is deferred to the show callback rather than done here on the freshly
        // created dialog.
        alertDialog.setOnShowListener(new EmailShowListener(this, alertDialog));
        return alertDialog;
    }
}
