/*
 * Runnable posted to the UI thread that shows a decoded bitmap as the picture view's background
 * and hides the add-picture button, or reverses both when the bitmap is null.
 */
package com.velbevik.view.fragment.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

final class ShowPhotoRunnable implements Runnable {

    private final AddPlaceDialogFragment fragment;
    private final Bitmap bitmap;

    public ShowPhotoRunnable(AddPlaceDialogFragment fragment, Bitmap bitmap) {
        this.fragment = fragment;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        // Does nothing once the fragment's views have been nulled in onDestroy, so it can safely
        // arrive late.
        ImageView imageView = fragment.pictureView;
        if (fragment.addPictureButton != null) {
            if (imageView != null) {
                if (bitmap != null) {
                    imageView.setVisibility(View.VISIBLE);
                    fragment.addPictureButton.setVisibility(View.GONE);
                    imageView.setBackground(new BitmapDrawable(fragment.getResources(), bitmap));
                    return;
                }
                imageView.setVisibility(View.GONE);
                fragment.addPictureButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
