/*
 * Dialog fragment with no content view: onCreateView returns null, so nothing is inflated, and
 * cancelling runs only the location-aware parent's handling.
 */
package com.velbevik.view;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.view.fragment.dialog.LocationAwareDialog;

public class EmptyDialogFragment extends LocationAwareDialog {

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
    }

    @Override
    public View onCreateView(LayoutInflater aInflater, ViewGroup aContainer, Bundle aSavedInstanceState) {
        return null;
    }
}
