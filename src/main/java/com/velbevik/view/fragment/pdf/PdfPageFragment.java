/*
 * Shows one PDF page as a zoomable bitmap. newInstance packs page index, target width, height and
 * bitmap config into arguments that onCreate reads back. onViewCreated attaches a
 * PhotoViewAttacher, finds a PdfPageProvider in the parent fragment or activity, and starts a
 * PageRenderTask that renders off the main thread. The bitmap is set only if the fragment and its
 * views still exist, and onDestroy cancels the task and releases view and attacher.
 */
package com.velbevik.view.fragment.pdf;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.pdf.PdfRenderer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.Placeholder;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

import java.lang.ref.WeakReference;

public class PdfPageFragment extends MtripBaseFragment implements uk.co.senab.photoview.PhotoViewAttacher.OnMatrixChangedListener {

    private es.voghdev.pdfviewpager.library.adapter.PdfScale pageHelper = new es.voghdev.pdfviewpager.library.adapter.PdfScale();
    private AsyncTask<Void, Void, Bitmap> renderTask;

    private ImageView imageView;
    private uk.co.senab.photoview.PhotoViewAttacher photoAttacher;
    private int pageIndex;
    private int pageWidth;
    private int pageHeight;
    private Bitmap.Config pixelConfig;

    /**
     * The config is stored by enum name because Bundle has no slot for Bitmap.Config; onCreate
     * converts it back with valueOf.
     */
    public static PdfPageFragment newInstance(int pageIndex, es.voghdev.pdfviewpager.library.adapter.PdfRendererParams renderingInfo) {
        PdfPageFragment fragment = new PdfPageFragment();

        Bundle args = new Bundle();
        args.putInt("position", pageIndex);
        args.putInt("width", renderingInfo.width);
        args.putInt("height", renderingInfo.height);
        args.putString("config", renderingInfo.config.name());
        fragment.setArguments(args);

        return fragment;
    }

    public PdfPageFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Assumes creation through newInstance; without arguments getArguments returns null and
        // these reads throw.
        Bundle arguments = getArguments();
        pageWidth = arguments.getInt("width");
        pageHeight = arguments.getInt("height");
        pixelConfig = Bitmap.Config.valueOf(arguments.getString("config"));
        pageIndex = arguments.getInt("position");
    }

    @Override
    public void onDestroy() {
        // Cancelling keeps onPostExecute from delivering a result, and clearing the image drops
        // this fragment's reference to the page bitmap.
        super.onDestroy();
        if(renderTask!=null) {
            renderTask.cancel(true);
            renderTask = null;
        }
        if (imageView != null) {
            imageView.setImageBitmap(null);
            imageView = null;
        }
        if (photoAttacher != null) {
            photoAttacher.cleanup();
        }
        pageHelper = null;
        pixelConfig = null;
        photoAttacher = null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.view_pdf_page, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView = view.findViewById(R.id.imageView);
        photoAttacher = new uk.co.senab.photoview.PhotoViewAttacher(imageView);
        // Applies the scale and centre of the default PdfScale before any bitmap is set.
        photoAttacher.setScale(pageHelper.scale, pageHelper.centerX, pageHelper.centerY, false);
        photoAttacher.setOnMatrixChangeListener(this);
        photoAttacher.setOnPhotoTapListener(PdfPhotoTapListener.INSTANCE);


        // The parent fragment takes precedence over the activity; with no provider nothing is
        // rendered and the image stays empty.
        PdfPageProvider pageProvider = null;
        if (getParentFragment() instanceof PdfPageProvider) {
            pageProvider = ((PdfPageProvider) getParentFragment());
        } else if (getActivity() instanceof PdfPageProvider) {
            pageProvider = ((PdfPageProvider) getActivity());
        }
        if (pageProvider == null) {
            return;
        }

        // Cancels a task left from an earlier view of this fragment so only one render feeds the
        // current view.
        if (renderTask != null) {
            renderTask.cancel(true);
        }
        renderTask = new PageRenderTask(pageProvider, pageIndex, this);
        renderTask.execute();
    }

    @Override
    public void onMatrixChanged(RectF rect) {
    }

    /**
     * Holds provider and fragment weakly so a long render does not keep a destroyed fragment or
     * activity in memory; both references are rechecked before use.
     */
    static final class PageRenderTask extends AsyncTask<Void, Void, Bitmap> {
        private final int pageIndex;
        private final Placeholder helper = new Placeholder();
        private final WeakReference<PdfPageProvider> activityRef;
        private final WeakReference<PdfPageFragment> fragmentRef;

        PageRenderTask(PdfPageProvider activity, int pageIndex, PdfPageFragment fragment) {
            activityRef = new WeakReference<>(activity);
            fragmentRef = new WeakReference<>(fragment);
            this.pageIndex = pageIndex;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            return renderPage();
        }

        @Override
        protected void onPostExecute(Bitmap renderedBitmap) {
            super.onPostExecute(renderedBitmap);
            PdfPageFragment fragment = fragmentRef.get();

            // Skips the update when the fragment was collected, the task cancelled, the activity
            // gone or the views released by onDestroy; a null bitmap from a failed render is still
            // set, clearing the image.
            if (fragment == null || isCancelled() || fragment.isActivityGone() || fragment.imageView == null || fragment.photoAttacher == null) {
                return;
            }

            fragment.imageView.setImageBitmap(renderedBitmap);
            fragment.photoAttacher.update();
        }

        /**
         * Returns null when either reference is gone, the provider has no page for the index, or
         * rendering fails. The bitmap takes the fragment's width, height and config, not the
         * page's own size. Exceptions and OutOfMemoryError are both logged, and the latter also
         * reports the PDF path.
         */
        private Bitmap renderPage() {
            Bitmap bitmap;
            PdfPageProvider pageProvider = null;

            try {
                pageProvider = activityRef.get();
                PdfPageFragment fragment = fragmentRef.get();

                if (fragment == null || pageProvider == null) {
                    return null;
                }

                PdfRenderer.Page openPage = pageProvider.getPage(pageIndex);

                if (openPage == null) {
                    return null;
                }

                try {
                    bitmap =
                            Bitmap.createBitmap(fragment.pageWidth, fragment.pageHeight, fragment.pixelConfig);

                    openPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                } finally {
                    // PdfRenderer allows only one open page at a time, so the page is closed as soon
                    // as drawing ends, whether or not it succeeded.
                    openPage.close();
                }
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);

                bitmap = null;
            } catch (OutOfMemoryError e) {
                if (pageProvider != null) {
                    AnalyticsReporter.recordReport("Memory issue while loading " + pageProvider.getPdfPath());
                }

                ExceptionReporter.logException(e, false);

                bitmap = null;
            }

            return bitmap;
        }
    }

    /**
     * getPage is called off the main thread, and the task closes the returned page after drawing.
     */
    public interface PdfPageProvider {
        String getPdfPath();

        PdfRenderer.Page getPage(int index);
    }
}
