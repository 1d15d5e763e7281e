/*
 * Wires the call, mail and website buttons under a parent view to one click handler that acts on
 * the POI of the given fragment. The constructor hides all three buttons, and nothing here shows
 * them again. onClick picks the action by view id: it dials the POI's tel URI, starts an
 * ACTION_SENDTO intent for a mailto URI built from its email, or opens a web dialog for its
 * homepage from the fragment's activity. After clearViews the buttons keep this listener, so a
 * later click meets a null fragment, throws, and is only logged.
 */
package com.velbevik.view.fragment.poidetail.review;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.util.UrlUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.poi2.AbstractPoiFragment;
import com.tahiti.R;

public final class ContactClickListener implements View.OnClickListener {

    private AbstractPoiFragment fragment;
    public View visitWebSiteButton;
    public View callButton;
    public View sendMailButton;

    public ContactClickListener(View parentView, AbstractPoiFragment fragment) {

        callButton = parentView.findViewById(R.id.callBtn);
        callButton.setVisibility(View.GONE);
        callButton.setOnClickListener(this);

        sendMailButton = parentView.findViewById(R.id.sendMailBtn);
        sendMailButton.setVisibility(View.GONE);
        sendMailButton.setOnClickListener(this);

        visitWebSiteButton = parentView.findViewById(R.id.visitWebSiteBtn);
        visitWebSiteButton.setVisibility(View.GONE);
        visitWebSiteButton.setOnClickListener(this);

        this.fragment = fragment;
    }

    public final void clearViews() {
        visitWebSiteButton = null;
        callButton = null;
        sendMailButton = null;
        this.fragment = null;
    }

    @Override
    public final void onClick(View v) {
        try {
            switch (v.getId()) {
                case R.id.callBtn:
                    String phoneNumber = fragment.getPoi().getTelUri();
                    CommonUtils.dialNumber(phoneNumber, v.getContext());
                    break;
                case R.id.sendMailBtn:
                    Intent intent = CommonUtils.buildIntent(android.content.Intent.ACTION_SENDTO,
                            Uri.parse("mailto:" + fragment.getPoi().email));
                    v.getContext().startActivity(intent);
                    break;
                case R.id.visitWebSiteBtn:
                    ActivityNavigator.showWebDialog(fragment.getPoi().id,
                            -1, false, UrlUtil.withHttpScheme(fragment.getPoi().homepage), "",
                            (BaseMtripActivity) fragment.getActivity());
                    break;
            }
        } catch (Exception t) {
            // Any failure here, such as no activity able to take the mail intent or a missing POI,
            // ends the click with no other effect.
            ExceptionReporter.logException(t, false);
        }
    }

}
