/*
 * Shows the app-rating dialog and wires its three buttons to the rate-now, remind-later and
 * never-ask listeners. Each listener records the user's choice in AppSettings and analytics, then
 * dismisses this dialog.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.tahiti.R;

public class RateAppDialog extends LocationAwareDialog {

    /**
     * The tag is the class's toString() value. A leftover instance found under that tag is removed
     * in its own transaction before a new dialog is shown under the same tag.
     */
    public static void showRateDialog(FragmentManager fragmentManager) {
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment previous = fragmentManager.findFragmentByTag(RateAppDialog.class.toString());
        if (previous != null) {
            fragmentTransaction.remove(previous);
        }
        fragmentTransaction.commit();
        new RateAppDialog().show(fragmentManager, RateAppDialog.class.toString());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.rate_mtrip_guide_activity, container);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each listener keeps a reference to this dialog, so it can read its context and activity
        // and dismiss it.
        view.findViewById(R.id.yesRateItBtn).setOnClickListener(new RateNowListener(this));
        view.findViewById(R.id.remindMeLaterBtn).setOnClickListener(new RemindLaterListener(this));
        view.findViewById(R.id.dontAskAgainBtn).setOnClickListener(new NeverRateListener(this));
    }
}
