/*
 * Offers a list of photo sources in an AlertDialog and reports the chosen index to a
 * PhotoSourceListener. The showing method passes two flags as fragment arguments, and buildDialog
 * reads them to pick the options. A tap sends the item's index to the activity if it implements
 * the listener, otherwise to the parent fragment, then dismisses. The button styling from
 * MessageDialog is applied once the dialog is shown.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentManager;

import com.tahiti.R;

public class PhotoSourceDialog extends MessageDialog {
    public static void showPhotoSourcePicker(FragmentManager manager, boolean includeKeepPoiPhoto, boolean includeDocument) {
        presentFragment(manager, PhotoSourceDialog.class.toString());
        PhotoSourceDialog dialog = new PhotoSourceDialog();
        Bundle bundle = new Bundle();
        bundle.putInt("facebook-session", -111);
        bundle.putBoolean("includeKeepPoiPhoto", includeKeepPoiPhoto);
        bundle.putBoolean("includeDocument", includeDocument);
        dialog.setArguments(bundle);
        dialog.show(manager, PhotoSourceDialog.class.toString());
    }

    @Override
    protected AlertDialog buildDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MtripAlertDialogStyle);
        CharSequence[] options;
        // includeDocument takes precedence: with both flags true the third option is Import a
        // document, not Keep the default photo.
        if (getArguments().getBoolean("includeDocument")) {
            options = new CharSequence[] { getString(R.string.Select_a_photo_from_your_album), getString(R.string.Snap_a_photo), getString(R.string.Import_a_document)};
            builder.setTitle(R.string.Select_image_or_document);
        }
        else {
            if (getArguments().getBoolean("includeKeepPoiPhoto")) {
                options = new CharSequence[] { getString(R.string.Select_a_photo_from_your_album), getString(R.string.Snap_a_photo), getString(R.string.Keep_the_default_photo) };
            }
            else {
                // With neither flag there are two options, so index 0 is the album and index 1 is
                // the camera; index 2 means document or default photo depending on the flags
                // passed.
                options = new CharSequence[] { getString(R.string.Select_a_photo_from_your_album), getString(R.string.Snap_a_photo) };
            }
        }
        builder.setItems(options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {
                // Unlike the other dialogs here, the activity is checked before the parent
                // fragment.
                if (getActivity() instanceof PhotoSourceListener) {
                    ((PhotoSourceListener) getActivity()).onPhotoSourceChosen(item);
                }
                else if (getParentFragment() instanceof PhotoSourceListener) {
                    ((PhotoSourceListener) getParentFragment()).onPhotoSourceChosen(item);
                }
                dismiss();
            }
        });
        final AlertDialog dialog = builder.create();
        // Styling waits for the show callback because an AlertDialog's buttons are not available
        // until it is shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            public void onShow(DialogInterface dialogInterface) {
                styleButtons(dialog);
            }
        });
        return dialog;
    }

    public interface PhotoSourceListener {
        void onPhotoSourceChosen(int choice);
    }
}
