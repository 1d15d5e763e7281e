/*
 * Shows a locally stored PDF in a horizontal pager with one PdfPageFragment per page, and a label
 * with the current page and the total when there are at least two pages. onActivityCreated
 * downloads the file in the background through DocumentOpener if it is missing or empty.
 * loadDocument then opens the PdfRenderer off the main thread, measures the first page into
 * pageSize and hands a PdfPageAdapter to the pager. Page fragments open their pages from the
 * shared renderer through getPage. A file that cannot be rendered is deleted, so the next open
 * downloads it again.
 */
package com.velbevik.view.fragment.pdf;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.waiting.WaitingDialog;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.item.DocumentItem;
import com.velbevik.view.travel.document.DocumentOpener;
import com.tahiti.R;

import es.voghdev.pdfviewpager.library.PDFViewPager;
import es.voghdev.pdfviewpager.library.adapter.PdfRendererParams;

import java.io.File;
import java.net.URI;

public class PdfViewPagerFragment extends MtripBaseFragment implements PdfPageFragment.PdfPageProvider {

    private PDFViewPager pager;
    private String imageFileName;
    /**
     * Render scale applied to the first page's size to get the bitmap size for every page; with
     * 2.0, a 612x792 page becomes 1224x1584.
     */
    protected float zoom = 2.0f;
    private PdfRenderer renderer;
    private String path, presignedUrl;
    /**
     * Set only by openRenderer after the first page is measured; PdfPageAdapter reports zero pages
     * until then.
     */
    private PdfRendererParams pageSize;
    private int documentId;
    private TextView pageIndicator;

    /**
     * Copies the item's fields into the arguments bundle so they survive fragment recreation;
     * onAttach reads them back.
     */
    public static PdfViewPagerFragment newInstance(DocumentItem item) {
        PdfViewPagerFragment result = new PdfViewPagerFragment();
        Bundle args = new Bundle();
        args.putString("imageFileName", item.imageFileName);
        args.putString("path", item.path);
        args.putString("presigned_url", item.presignedUrl);
        args.putString("title", item.title);
        args.putInt("id", item.id);
        result.setArguments(args);
        return result;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            Bundle b = getArguments();
            this.path = b != null ? b.getString("path") : "";
            this.imageFileName = b != null ? b.getString("imageFileName") : "";
            this.presignedUrl = b != null ? b.getString("presigned_url") : "";
            // Without arguments the id becomes -1 and the strings empty.
            this.documentId = b != null ? b.getInt("id") : -1;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_viewpager, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.pager = view.findViewById(R.id.pdfViewPager);
        this.pageIndicator = view.findViewById(R.id.currentPageTV);
        pageIndicator.setVisibility(View.INVISIBLE);
        // Runs before any adapter is set, so it returns early and the label stays invisible.
        updatePageIndicator(0);
        this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                // Refreshes the label on each page change; the adapter's count decides whether the
                // label is shown.
                updatePageIndicator(i);
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final String storagePath = path + '/' + imageFileName;
        final File originalFile = new File(storagePath);
        boolean opened = false;
        // An empty file counts as absent, so it is fetched again rather than handed to the
        // renderer.
        if (originalFile.exists() && originalFile.length() > 0) {
            opened = true;
        }

        if (!opened) {

            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public Object compute() throws Exception {
                    // Runs off the main thread; its result is only passed to the base class, and
                    // loadDocument runs afterwards whatever that result holds.
                    return DocumentOpener.prepareDocument(documentId, presignedUrl, storagePath, getContext());
                }

                @Override
                public void onPrepare() {
                    super.onPrepare();
                    WaitingDialog.showWaiting(getFragmentManagerOrNull(), 145);
                }

                @Override
                public void onResult(Object result) {
                    super.onResult((DocumentOpener.OpenResult) result);

                    // Skips loading when the activity went away during the download.
                    if (isActivityGone()) {
                        return;
                    }

                    // loadDocument only schedules background work, so the waiting dialog is hidden
                    // before the document has actually loaded.
                    loadDocument();
                    WaitingDialog.hideWaiting(getFragmentManagerOrNull());
                }
            });
        } else {
            loadDocument();
        }
    }

    private void loadDocument() {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public Object compute() throws Exception {
                // Opening the renderer and measuring the first page happen here, off the main
                // thread; a null adapter means the file could not be opened.
                return createAdapter();
            }

            private PagerAdapter createAdapter() {
                PagerAdapter result = null;
                try {
                    String storagePath = path + '/' + imageFileName;
                    openRenderer(storagePath);

                    if (renderer != null) {
                        result = new PdfPageAdapter(getChildFragmentManager());
                    }
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return result;
            }

            @Override
            public void onResult(Object result) {
                PagerAdapter resultAdapter = (PagerAdapter) result;
                super.onResult(resultAdapter);

                if (isActivityGone()) {
                    return;
                }
                if (resultAdapter != null) {
                    // The adapter is attached in the result callback, after which the label can be
                    // updated with the real page count.
                    pager.setAdapter(resultAdapter);
                    updatePageIndicator(pager.getCurrentItem());
                }
            }


        });
    }


    @Override
    public PdfRenderer.Page getPage(int index) {
        if (this.renderer != null) {
            // Each call opens a new page, which the caller owns and must close before the next
            // page is opened, since PdfRenderer keeps only one page open at a time.
            return renderer.openPage(index);
        }
        return null;
    }

    @Override
    public String getPdfPath() {
        // Returns the file name alone, without the directory held in path.
        return this.imageFileName;
    }

    public final class PdfPageAdapter extends FragmentStatePagerAdapter {

        public PdfPageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every page fragment receives the same size and quality, taken from the first page.
            return PdfPageFragment.newInstance(position, pageSize);
        }

        @Override
        public int getCount() {
            if (renderer != null && pageSize != null) {
                return renderer.getPageCount();
            }
            return 0;
        }
    }

    private void updatePageIndicator(final int position) {
        if (isActivityGone() || this.pageIndicator == null || this.pager == null) {
            return;
        }
        final PagerAdapter adapter = this.pager.getAdapter();
        if (adapter == null) {
            // May occur in some cases where the viewpager is not initialized yet
            return;
        }
        final int count = adapter.getCount();
        // A single-page or empty document hides the label; otherwise the label gets the 1-based
        // position and the total, so position 0 of 5 pages is passed as 1 and 5.
        if (count < 2) {
            this.pageIndicator.setVisibility(View.INVISIBLE);
            return;
        }
        this.pageIndicator.setVisibility(View.VISIBLE);
        this.pageIndicator.setText(getString(R.string._1_DECIMAL_of__2_DECIMAL, (position + 1), count));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.imageFileName = null;
        this.presignedUrl = null;
        this.path = null;
        this.pager = null;
        this.pageIndicator = null;
        this.pageSize = null;
        // Closing the renderer also releases the file descriptor it was given; the field is
        // cleared afterwards even if close fails.
        if (renderer != null) {
            try {
                renderer.close();
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
        this.renderer = null;
    }

    private void openRenderer(String storagePath) {
        try {
            Context context = getContext();
            ParcelFileDescriptor parcelFileDescriptor;
            File file = new File(storagePath);
            if (file.exists()) {
                parcelFileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            } else if (!storagePath.startsWith("/")) {
                File directory = context.getCacheDir();
                parcelFileDescriptor = ParcelFileDescriptor.open(new File(directory, storagePath), ParcelFileDescriptor.MODE_READ_ONLY);
            } else {
                String format = String.format("file://%s", storagePath);
                URI uri = URI.create(format);
                ContentResolver contentResolver = context.getContentResolver();
                Uri uriPath = Uri.parse(uri.toString());
                parcelFileDescriptor = contentResolver.openFileDescriptor(uriPath, "rw");
            }
            this.renderer = new PdfRenderer(parcelFileDescriptor);

            final float currentPageScale = zoom;
            // The pager's offscreen page limit is passed along in the shared render params.
            int offscreenPageLimit = pager.getOffscreenPageLimit();
            PdfRenderer.Page page = getPage(0);
            PdfRendererParams size = new PdfRendererParams();
            size.renderQuality = currentPageScale;
            size.offScreenSize = offscreenPageLimit;

            // The pixel size is the first page's size scaled by zoom and truncated to int; the
            // other pages reuse it even if their own size differs.
            int width = (int) (page.getWidth() * currentPageScale);
            int height = (int) (page.getHeight() * currentPageScale);

            size.width = width;
            size.height = height;

            // The measuring page is closed at once so the page fragments can open theirs.
            page.close();

            this.pageSize = size;

        } catch (Throwable e) {
            // Any Throwable is wrapped for the reporter, and a half-opened renderer is closed and
            // cleared so getPage and the adapter see null.
            ExceptionReporter.logException(new Exception(e), false);
            if (this.renderer != null) {
                try {
                    this.renderer.close();
                } catch (Exception closeError) {
                    ExceptionReporter.logException(closeError, false);
                }
                this.renderer = null;
            }
            // The file cannot be rendered: drop it
            new File(storagePath).delete();
        }
    }
}
