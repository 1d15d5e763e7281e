/*
 * Shows the transport map picture, stored under the graphics directory, scaled down and fitted to
 * the screen in a zoomable view. A background task decodes a smaller copy to save memory, and
 * onResult puts it on screen. A missing file, a failed decode or an OutOfMemoryError ends the
 * activity through exitFlow.
 */
package com.velbevik.view.settings;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.content.Context;
import android.os.Bundle;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.BitmapHelper;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.model.Picture;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;
import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class TransportMapActivity extends BaseMtripActivity {
  /**
   * Set only after a successful decode and cleared in onDestroy.
   */
  ImageViewTouch imageView;

  @Override
  public final void initGeneratedState(Bundle savedInstanceState) {
    super.initGeneratedState(savedInstanceState);
    this.setContentView(R.layout.guide_more_subway_activity);
    this.getApplicationContext();
    AnalyticsReporter.logActivityView("Subway map");
    AsyncRunner.runInBackground(new BackgroundTask() {
      @Override
      public final Object compute() throws Exception {
        return this.loadBitmap();
      }

      @Override
      public final void onResult(Object result) {
        Bitmap bitmap = (Bitmap)result;
        // Nothing is shown on a finishing activity, and a null bitmap means the load failed.
        if (!TransportMapActivity.this.isFinishing()) {
          if (bitmap == null) {
            TransportMapActivity.this.exitFlow();
          } else {
            try {
              TransportMapActivity.this.imageView = TransportMapActivity.this.findViewById(R.id.image);
              TransportMapActivity.this.imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
              TransportMapActivity.this.imageView.setImageBitmap(bitmap);
            } catch (OutOfMemoryError e) {
              TransportMapActivity.this.exitFlow();
            }

          }
        }
      }

      private Bitmap loadBitmap() {
        try {
          Context context = TransportMapActivity.this.getApplicationContext();
          String path = StoragePaths.getInstance(context).getGraphicsDir() + "/" + Picture.getTransportMapFileName(SuggestionDao.getInstance(TransportMapActivity.this.getApplicationContext()));
          // When the map file is absent, the activity is finished at once and null comes back.
          if (!(new File(path)).exists()) {
            TransportMapActivity.this.exitFlow();
            return null;
          } else {
            // Read the bounds first to pick a sample size, then decode the scaled bitmap.
            BitmapFactory.Options boundsOptions = new BitmapFactory.Options();
            boundsOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, boundsOptions);
            // The last argument is half the screen width, but never below 240: a 1080-pixel screen
            // gives 540, a 400-pixel screen gives 240.
            int sampleSize = BitmapHelper.calculateSampleSize(boundsOptions, 1, Math.max(240, AppSettings.getInstance(context).screenWidth / 2));
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
            decodeOptions.inSampleSize = sampleSize;
            // A reusable 16384-byte scratch buffer for the decoder.
            decodeOptions.inTempStorage = new byte[16384];
            decodeOptions.inInputShareable = true;
            decodeOptions.inJustDecodeBounds = false;
            decodeOptions.inDither = true;
            // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, which halves the bitmap's
            // memory.
            decodeOptions.inPreferredConfig = Bitmap.Config.RGB_565;
            return BitmapFactory.decodeFile(path, decodeOptions);
          }
        } catch (OutOfMemoryError e) {
          ExceptionReporter.logException(e, false);
        } catch (Exception e) {
          ExceptionReporter.logException(e, false);
        }

        return null;
      }
    });
  }

  @Override
  public final void exitFlow() {
    this.finish();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    this.imageView = null;
  }
}
