// Stand-in for BarcodeCaptureActivity of Google's vision barcode-reader sample (a camera QR scanner).
package com.google.android.gms.samples.vision.barcodereader;

import android.app.Activity;
import android.os.Bundle;

/**
 * There is no camera scanner in this build: the activity answers at once as a scan that was
 * cancelled, with no code and no data.
 */
public class BarcodeCaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
