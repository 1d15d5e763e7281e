/*
 * Reveals the previous and next page buttons; PinchPdfFragment fills the package-private fields
 * right after inflating its layout.
 */
package com.velbevik.view.fragment.pdf;

import android.os.Handler;
import android.view.View;

public final class PdfControlsHelper {
    View previousButton;
    View nextButton;

    Handler handler;

    PdfControlsHelper() {
    }

    /**
     * Removing pending message 0 cancels a delayed one queued earlier; only enabled buttons are
     * made visible, and disabled ones keep their current visibility.
     */
    final void showControls() {
        if (handler != null) {
            handler.removeMessages(0);
        }
        if (previousButton == null || nextButton == null) {
            return;
        }
        if (nextButton.isEnabled()&&nextButton.getVisibility()!=View.VISIBLE) {
            nextButton.setVisibility(View.VISIBLE);
        }
        if (previousButton.isEnabled()&&previousButton.getVisibility()!= View.VISIBLE) {
            previousButton.setVisibility(View.VISIBLE);
        }
    }
}
