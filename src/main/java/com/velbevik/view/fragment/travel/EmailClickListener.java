/*
 * Click handler that hands the event's email address to CommonUtils.sendEmail, using the activity
 * that hosts the event detail dialog.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;

final class EmailClickListener implements View.OnClickListener {
    private final EventDetailDialog transportInfoFragment;
    private final String email;

    public EmailClickListener(EventDetailDialog transportInfoFragment, String email) {
        this.transportInfoFragment = transportInfoFragment;
        this.email = email;
    }


    @Override
    public void onClick(View v) {
        // The host activity is read at click time and must be a BaseMtripActivity for the cast to
        // succeed.
        CommonUtils.sendEmail(email, (BaseMtripActivity) transportInfoFragment.getActivity());
    }
}
