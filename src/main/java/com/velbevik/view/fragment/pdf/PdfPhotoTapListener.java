package com.velbevik.view.fragment.pdf;

import android.view.View;

/**
 * Shared stateless listener whose callback does nothing. Every page uses the same instance.
 */
final class PdfPhotoTapListener implements uk.co.senab.photoview.d_2.d_3 {
    public final static PdfPhotoTapListener INSTANCE = new PdfPhotoTapListener();

    @Override
    public final void a(View view) {
    }
}
