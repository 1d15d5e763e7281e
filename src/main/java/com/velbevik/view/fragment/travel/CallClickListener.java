/*
 * Click handler that dials a phone number by opening a tel: link through the activity hosting the
 * event detail dialog.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;

final class CallClickListener implements View.OnClickListener {
    private final EventDetailDialog transportInfoFragment;
    private final String phone;

    public CallClickListener(EventDetailDialog transportInfoFragment, String phone) {
        this.transportInfoFragment = transportInfoFragment;
        this.phone = phone;
    }


    @Override
    public void onClick(View v) {
        // The host activity is read at click time and must be a BaseMtripActivity for the cast to
        // succeed.
        CommonUtils.openLink("tel:" + phone, (BaseMtripActivity) transportInfoFragment.getActivity());
    }
}
