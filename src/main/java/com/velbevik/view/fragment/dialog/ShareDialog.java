/*
 * Shows a list dialog with three share options. A tap goes through ShareOptionListener to
 * whichever of the activity or parent fragment implements OptionListener, with the item index.
 * ShareDialogShowListener applies the button styling once the dialog is shown.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.tahiti.R;

public class ShareDialog extends MessageDialog {

    public interface OptionListener {
        void onOptionSelected(int optionIndex);
    }

    public static void showShareDialog(FragmentManager fragmentManager, int message) {
        // Uses the class's toString() value as the tag, matching the show() call below.
        presentFragment(fragmentManager, ShareDialog.class.toString());
        ShareDialog dialog = new ShareDialog();

        Bundle b = new Bundle();
        b.putInt("facebook-session", -111);
        b.putInt("mess", message);
        dialog.setArguments(b);
        dialog.show(fragmentManager, ShareDialog.class.toString());
    }


    @Override
    protected final AlertDialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        // The array order fixes the index passed to OptionListener: Email is 0, Message is 1 and
        // Add to calendar is 2.
        CharSequence[] labels = new CharSequence[]{getString(R.string.Email),
                getString(R.string.Message), getString(R.string.Add_to_calendar)
        };
        builder.setItems(labels, new ShareOptionListener(this));

        AlertDialog shareDialog = builder.create();
        // Buttons exist only after the dialog is shown, so styling is deferred to the show
        // listener.
        shareDialog.setOnShowListener(new ShareDialogShowListener(this, shareDialog));
        return shareDialog;
    }


}
