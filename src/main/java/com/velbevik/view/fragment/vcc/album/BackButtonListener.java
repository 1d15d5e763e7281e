/*
 * Closes the picture viewer from its back button: a viewer hosted in a dialog fragment dismisses
 * that dialog, otherwise the host activity, which must be a BaseMtripActivity, ends its flow.
 */
package com.velbevik.view.fragment.vcc.album;

import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.velbevik.view.BaseMtripActivity;

final class BackButtonListener implements View.OnClickListener {

    private final PictureFullScreenFragment fragment;

    public BackButtonListener(PictureFullScreenFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.getParentFragment() instanceof DialogFragment) {
            ((DialogFragment) fragment.getParentFragment()).dismiss();
        } else {
            ((BaseMtripActivity) fragment.getActivity()).exitFlow();
        }
    }
}
