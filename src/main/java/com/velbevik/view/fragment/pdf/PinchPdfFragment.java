/*
 * Shows a PDF file one page at a time in a pinch-zoomable image view, with previous and next
 * buttons that appear on touch. onAttach opens the renderer from the path and imageFileName
 * arguments; setupViews wires the buttons into a PdfControlsHelper with a ZoomControlsHideHandler,
 * and onTouch shows them and queues a delayed message to that handler when the finger lifts. Page
 * changes go through showPage and updateButtons, and onDetach closes page, renderer and file, each
 * only if present.
 */
package com.velbevik.view.fragment.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.UiDelays;
import com.velbevik.view.component.PinchPdfImageView;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

import it.sephiroth.android.library.imagezoom.ImageViewTouchBase;

import java.io.File;

public class PinchPdfFragment extends MtripBaseFragment implements View.OnClickListener, View.OnTouchListener {
    private PdfRenderer renderer;
    private PdfRenderer.Page currentPage;
    private ParcelFileDescriptor fileDescriptor;
    private PinchPdfImageView imageView;
    private View previousButton, nextButton;
    private PdfControlsHelper controlsHelper;
    private String path, fileName;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            final Bundle arguments = getArguments();
            path = arguments != null ? arguments.getString("path") : "";
            fileName = arguments != null ? arguments.getString("imageFileName") : "";

            getActivity();
            // A failed open is reported together with the attempted path between > and < markers;
            // the outer catch logs any other failure. Either way renderer stays null.
            try {
                fileDescriptor = ParcelFileDescriptor.open(new File(path + "/" + fileName),
                        ParcelFileDescriptor.MODE_READ_WRITE);
                renderer = new PdfRenderer(fileDescriptor);
            } catch (Exception e) {
                ExceptionReporter.reportException(e, true, ">" + path + "/" + fileName + "<");
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_pdf_renderer_basic_with_next_previous, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews(view);
        // Restores the saved page index, or starts at 0.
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
        imageView = (PinchPdfImageView) view.findViewById(R.id.image);
        imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);

        previousButton = view.findViewById(R.id.previous);
        nextButton = view.findViewById(R.id.next);

        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        // The helper's handler receives message 0, queued in onTouch and removed by showControls,
        // so a fresh touch cancels a pending one.
        controlsHelper = new PdfControlsHelper();
        controlsHelper.previousButton = previousButton;
        controlsHelper.nextButton = nextButton;
        controlsHelper.handler = new org.mapsforge.android.maps.MapZoomControls.ZoomControlsHideHandler(previousButton, nextButton);

        imageView.setOnTouchListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a page is open; otherwise a restore starts at page 0.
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
        // Each resource is null-checked because opening may have failed; the page closes before
        // the renderer, and the renderer before its descriptor.
        try {
            if (currentPage != null) {
                currentPage.close();
            }

            if (renderer != null) {
                renderer.close();
            }

            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, true);
        }
        super.onDetach();
    }

    /**
     * Ignores negative indexes, indexes at or past the page count, and any call when the file
     * never opened.
     */
    private void showPage(int index) {
        if (index < 0) {
            return;
        }
        if (renderer == null) {
            return;
        }
        if (renderer.getPageCount() <= index) {
            return;
        }

        // The previous page must be closed before openPage is called again.
        if (currentPage != null) {
            currentPage.close();
        }

        currentPage = renderer.openPage(index);
        Bitmap bitmap = Bitmap.createBitmap(currentPage.getWidth(), currentPage.getHeight(),
                Bitmap.Config.ARGB_8888);
        currentPage.render(bitmap, null, null,
                PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
        imageView.setImageBitmap(bitmap);
        updateButtons();
    }

    /**
     * Ends of the document are hidden as well as disabled, INVISIBLE keeping their layout space;
     * with 5 pages, index 4 gives 4 + 1 >= 5, so next is disabled and hidden.
     */
    private void updateButtons() {
        final int index = currentPage.getIndex();
        final int pageCount = renderer.getPageCount();

        previousButton.setEnabled(index != 0);
        nextButton.setEnabled(index + 1 < pageCount);

        previousButton.setVisibility(index == 0 ? View.INVISIBLE : View.VISIBLE);
        nextButton.setVisibility(index + 1 >= pageCount ? View.INVISIBLE : View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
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

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Masking drops the pointer index bits so the down, up and cancel codes compare correctly
        // during multi-touch.
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            controlsHelper.showControls();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Show the buttons, then hide them again after a delay
            controlsHelper.showControls();
            if (controlsHelper.handler != null) {
                controlsHelper.handler.sendEmptyMessageDelayed(0, UiDelays.HIDE_DELAY);
            }
        }
        // Returning false leaves the event to the image view's own touch handling, so pinch and
        // pan still reach it.
        return false;
    }
}
