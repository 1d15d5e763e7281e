/*
 * One shared, stateless photo-tap listener that ignores taps, registered by each page fragment.
 */
package com.velbevik.view.fragment.pdf;

import android.view.View;

final class PdfPhotoTapListener implements uk.co.senab.photoview.PhotoViewAttacher.OnPhotoTapListener {
    public final static PdfPhotoTapListener INSTANCE = new PdfPhotoTapListener();

    @Override
    public final void onPhotoTap(View view, float x, float y) {
    }
}
