/*
 * Handles the result of loading the cruise header image, which the dialog attaches only when
 * cruise_image_url is not blank. On success the title turns white so it stays readable over the
 * picture. On failure it loads the no-picture scene, colours the title dark grey and hides the
 * image view, the same state the dialog sets up when there is no URL.
 */
package com.velbevik.view.fragment.travel;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;

import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.tahiti.R;

final class HeaderImageCallback implements ImageLoadCallback {

    final CruiseTransportDialog dialog;
    final TextView titleView;
    final MotionLayout motionLayout;
    final ImageViewWithCallBack headerImage;

    HeaderImageCallback(CruiseTransportDialog dialog, TextView titleView, MotionLayout motionLayout, ImageViewWithCallBack headerImage) {
        this.dialog = dialog;
        this.titleView = titleView;
        this.motionLayout = motionLayout;
        this.headerImage = headerImage;
    }

    @Override
    public final void onLoadSuccess() {
        // White is used for the title over the loaded image.
        titleView.setTextColor(Color.WHITE);
    }

    @Override
    public final boolean onLoadFailure() {
        motionLayout.loadLayoutDescription(R.xml.scene_voyage_transport_cruise_no_picture);
        titleView.setTextColor(ContextCompat.getColor(dialog.getContext(), R.color.darkGreyColor));
        headerImage.setVisibility(View.GONE);
        return false;
    }
}
