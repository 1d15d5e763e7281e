/*
 * Shows a PDF file one page at a time with previous and next buttons, using the platform
 * PdfRenderer. onAttach opens the file named by the path and imageFileName arguments,
 * onViewCreated draws the saved or first page, clicks step through pages, and onDetach closes
 * page, renderer and file. If opening fails, renderer stays null, showPage draws nothing and
 * clicks are ignored.
 */
package com.velbevik.view.fragment.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

import java.io.File;

public class PdfRendererFragment extends Fragment implements View.OnClickListener {

    private PdfRenderer renderer;
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor fileDescriptor;
    private ImageView imageView;
    private View previousButton, nextButton;
    private String path, fileName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            final Bundle arguments = getArguments();
            path = arguments != null ? arguments.getString("path") : "";
            fileName = arguments != null ? arguments.getString("imageFileName") : "";

            getActivity();

            // Opens path plus a slash plus fileName; any failure is logged and leaves renderer
            // null, which showPage checks.
            fileDescriptor = ParcelFileDescriptor.open(new File(path +"/"+ fileName),
                    ParcelFileDescriptor.MODE_READ_WRITE);
            renderer = new PdfRenderer(fileDescriptor);
        } catch (Exception e) {
            ExceptionReporter.logException(e, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_renderer_basic, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setupViews(view);
        // Restores the index saved by onSaveInstanceState, else starts at page 0.
        int pageIndex = savedInstanceState != null
                ? savedInstanceState.getInt("current_page_index", 0)
                : 0;
        try {
            showPage(pageIndex);
        } catch (Exception e) {
            ExceptionReporter.logException(e, true);
        }
    }

    private void setupViews(View view) {
        imageView = (ImageView) view.findViewById(R.id.image);

        previousButton = view.findViewById(R.id.previous);
        nextButton = view.findViewById(R.id.next);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (currentPage != null) {
            outState.putInt("current_page_index", currentPage.getIndex());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        path = null;
        fileName = null;
    }

    @Override
    public void onDetach() {
        // The open page is closed before the renderer, and the renderer before the descriptor it
        // reads from.
        try {
            if (currentPage != null) {
                currentPage.close();
            }

            renderer.close();
            fileDescriptor.close();
        } catch (Exception e) {
            ExceptionReporter.logException(e, true);
        }
        super.onDetach();
    }

    /**
     * Indexes at or past the page count are ignored; the previous button is disabled on page 0, so
     * clicks never ask for -1.
     */
    private void showPage(int index) {
        if (renderer == null) {
            return;
        }
        if (renderer.getPageCount() <= index) {
            return;
        }

        // PdfRenderer keeps one page open at a time, so openPage throws while the old page is
        // still open.
        if (currentPage != null) {
            currentPage.close();
        }

        currentPage = renderer.openPage(index);

        // The bitmap matches the page size in points; an A4 page of 595 by 842 at 4 bytes per
        // pixel takes about 2 MB.
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(),
                Bitmap.Config.ARGB_8888);
        currentPage.render(bitmap, null, null,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

        imageView.setImageBitmap(bitmap);

        updateButtons();
    }

    /**
     * With 3 pages: index 0 disables previous and enables next (1 < 3); index 2 enables previous
     * and disables next (3 < 3 is false).
     */
    private void updateButtons() {
        final int index = currentPage.getIndex();
        final int pageCount = renderer.getPageCount();

        previousButton.setEnabled(index != 0);
        nextButton.setEnabled(index + 1 < pageCount);
    }

    @Override
    public void onClick(View view) {
        // No page is open when the file could not be rendered
        if (currentPage == null) {
            return;
        }
        switch (view.getId()) {
            case R.id.previous: {
                showPage(currentPage.getIndex() - 1);
                break;
            }

            case R.id.next: {
                showPage(currentPage.getIndex() + 1);
                break;
            }
        }
    }
}
