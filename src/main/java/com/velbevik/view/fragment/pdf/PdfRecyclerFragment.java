/*
 * Shows a PDF as a vertical list with one rendered bitmap per page, using the path and file name
 * passed in the arguments, plus zoom buttons that act on the top page. onAttach opens the file
 * descriptor and PdfRenderer. The adapter renders each page while binding. onDetach closes the
 * page, the renderer and the descriptor, in that order. The renderer and the single open page are
 * fragment fields shared with the adapter, and the zoom click listeners read the list field, so
 * those listeners only work between onViewCreated and onDestroy.
 */
package com.velbevik.view.fragment.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.PinchPdfImageView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridViewWithZoom;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;
import java.io.IOException;

public class PdfRecyclerFragment extends MtripBaseFragment {

    /**
     * Package-visible so the zoom listeners can read the first visible position and the first
     * child; it is null before onViewCreated and after onDestroy.
     */
    StickyListHeadersRecyclerGridViewWithZoom recyclerView;

    private PdfRenderer renderer;
    private String url;
    private String path;
    private String imageFileName;
    private ParcelFileDescriptor fileDescriptor;
    /**
     * The one page currently open: PdfRenderer allows only one open page at a time, so binding
     * closes this page before opening the next, and its index is what gets saved as the current
     * page.
     */
    private PdfRenderer.Page page;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            Bundle b = getArguments();

            // Without arguments each string becomes empty; if opening the file then fails, the
            // IOException is only logged and renderer stays null, which makes getItemCount return
            // 0.
            this.path = b != null ? b.getString("path") : "";
            this.imageFileName = b != null ? b.getString("imageFileName") : "";
            this.url = b != null ? b.getString("url") : "";
            fileDescriptor = ParcelFileDescriptor.open(new File(path + '/' + this.imageFileName), ParcelFileDescriptor.MODE_READ_WRITE);
            renderer = new PdfRenderer(fileDescriptor);
        } catch (IOException e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_recycler_view_renderer_basic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (StickyListHeadersRecyclerGridViewWithZoom) view.findViewById(android.R.id.list);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));

        final int margin = (int) getResources().getDimension(R.dimen.dip_margin_left_nav);
        // Passing index -1 appends this decoration after any decorations already added.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.bottom = margin;
                // Top margin only for the first item
                outRect.left = 0;
                outRect.right = 0;
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = margin;
                }
            }
        }, -1);

        int currentPageToShow = 0;
        if (savedInstanceState != null) {
            // Restores the index written by onSaveInstanceState, defaulting to the first page.
            currentPageToShow = savedInstanceState.getInt("current_page_index", 0);
        }

        recyclerView.setAdapter(new PdfRecyclerAdapter());
        recyclerView.setSelection(currentPageToShow);

        //Zoom fct
        View zoomMinus = view.findViewById(R.id.zoomMinusIB);
        zoomMinus.setOnClickListener(new ZoomOutClickListener(this));
        View zoomPlus = view.findViewById(R.id.zoomPlusIB);
        zoomPlus.setOnClickListener(new ZoomInClickListener(this));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (page != null) {
            // Saves the index of the page most recently opened by onBindViewHolder; nothing is
            // saved if no page was ever bound.
            outState.putInt("current_page_index", page.getIndex());
        }
    }

    @Override
    public void onDetach() {
        try {
            // The page must be closed before its renderer, because closing a renderer with a page
            // still open throws, and the renderer before the descriptor it reads from.
            if (null != page) {
                page.close();
            }
            if (null != renderer) {
                renderer.close();
            }
            if (null != fileDescriptor) {
                fileDescriptor.close();
            }
        } catch (IOException e) {
            ExceptionReporter.logException(e, false);
        }
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.path = null;
        this.imageFileName = null;
        this.url = null;
        // onDestroy runs before onDetach: the page, renderer and descriptor are kept for onDetach,
        // which closes them.
        this.recyclerView = null;
    }


    /**
     * An adapter for displaying pages of a PdfDocument.
     */
    final class PdfRecyclerAdapter extends RecyclerView.Adapter<PdfRecyclerAdapter.PdfPageViewHolder> {

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public PdfPageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new PdfPageViewHolder(inflater.inflate(
                    R.layout.fragment_pdf_recycler_view_renderer_basic_item, parent, false));
        }

        @Override
        public void onBindViewHolder(PdfPageViewHolder holder, int position) {
            final PdfRenderer renderer = PdfRecyclerFragment.this.renderer;
            // Positions past the page count are skipped, so the holder keeps whatever bitmap it
            // showed before.
            if (renderer != null && renderer.getPageCount() > position) {
                // The previous page is closed first, because PdfRenderer throws if a second page
                // is opened while one is still open.
                if (PdfRecyclerFragment.this.page != null) {
                    PdfRecyclerFragment.this.page.close();
                }
                PdfRecyclerFragment.this.page = renderer.openPage(position);
                // The bitmap takes the list's measured size, so a 1080x1920 list gets a 1080x1920
                // bitmap for every page; with no clip and no transform the page is scaled to fill
                // it.
                Bitmap bitmap = Bitmap.createBitmap(recyclerView.getMeasuredWidth(), recyclerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                holder.imageView.setImageBitmap(bitmap);
            }
        }

        @Override
        public int getItemCount() {
            // Zero pages when onAttach could not open the renderer.
            if (renderer != null) {
                return renderer.getPageCount();
            }
            return 0;
        }

        /**
         * A view holder for displaying loading pdf page in a PdfDocument
         */
        final class PdfPageViewHolder extends RecyclerView.ViewHolder {
            final PinchPdfImageView imageView;

            public PdfPageViewHolder(View itemView) {
                super(itemView);
                // Tagging the item view with its holder lets the zoom listeners get from a child
                // view back to its image view.
                itemView.setTag(this);
                imageView = (PinchPdfImageView) itemView.findViewById(R.id.image);
                // Each page image is made as tall as the list itself, matching the bitmap height
                // rendered in onBindViewHolder.
                imageView.getLayoutParams().height = recyclerView.getMeasuredHeight();
                imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
            }
        }
    }
}
