/*
 * Forwards a tapped share-list index to the OptionListener host, checking the activity before the
 * parent fragment, and then dismisses the dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.content.DialogInterface;

import com.velbevik.tools.ExceptionReporter;

final class ShareOptionListener implements DialogInterface.OnClickListener {

    private final ShareDialog fragment;

    public ShareOptionListener(ShareDialog fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int position) {
        try {
            // If neither host implements OptionListener, the tap only dismisses the dialog.
            if (fragment.getActivity() instanceof ShareDialog.OptionListener) {
                ((ShareDialog.OptionListener) fragment.getActivity()).onOptionSelected(position);
            }
            else if (fragment.getParentFragment() instanceof ShareDialog.OptionListener) {
                ((ShareDialog.OptionListener) fragment.getParentFragment()).onOptionSelected(position);
            }
            fragment.dismiss();
        }
        catch (Exception e) {
            // If a listener throws, the dismiss above is skipped and the dialog stays open.
            ExceptionReporter.logException(e, false);
        }
    }
}
