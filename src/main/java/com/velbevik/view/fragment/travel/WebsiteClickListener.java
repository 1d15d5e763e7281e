/*
 * Click handler that opens the event's website URL through CommonUtils.openLink in the activity
 * hosting the event detail dialog.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.tools.CommonUtils;
import com.velbevik.view.BaseMtripActivity;

final class WebsiteClickListener implements View.OnClickListener {
    private final EventDetailDialog transportInfoFragment;
    private final String website;

    public WebsiteClickListener(EventDetailDialog transportInfoFragment, String website) {
        this.transportInfoFragment = transportInfoFragment;
        this.website = website;
    }


    @Override
    public void onClick(View v) {
        // Attached only after the URL got an http scheme and passed isValidUrl, so website holds
        // that checked form.
        CommonUtils.openLink(website, (BaseMtripActivity) transportInfoFragment.getActivity());
    }
}
