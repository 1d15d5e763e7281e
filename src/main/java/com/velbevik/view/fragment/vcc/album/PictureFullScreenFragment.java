/*
 * Shows the front and back images from a JSON blob one at a time, with arrow buttons, fling
 * gestures and a page counter, and toggles full screen on a single tap. onCreate reads the blob
 * and the starting side from the arguments; onViewCreated binds the views and parses the blob on a
 * background task. When parsing succeeds, the result becomes a two-row cursor that a PhotoPager
 * walks, loading each row's image into the zoomable view and updating the counter. Touch
 * forwarding to the gesture detector is attached only after the pager exists, and onDestroy closes
 * the pager.
 */
package com.velbevik.view.fragment.vcc.album;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.StringFormatter;
import com.velbevik.view.component.ZoomableImageView;
import com.velbevik.view.component.navigation.CursorNavigator;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.travel.document.GuideVoyageDocumentsActivity;
import com.tahiti.R;

import org.json.JSONObject;

/**
 * Displays the front and back images held in the blob data, with buttons to move to the
 * previous and next image. A single tap toggles full screen.
 */
public class PictureFullScreenFragment extends MtripBaseFragment implements GestureDetector.OnGestureListener {

    private ZoomableImageView photoView;
    private TextView counterView;
    private RelativeLayout previousButton;
    private RelativeLayout nextButton;
    /**
     * Null until the blob has been parsed while the fragment is still attached; the fling and
     * destroy code check for this.
     */
    private PhotoPager pager;

    private String blobData;
    private boolean isFront;
    /**
     * The gesture detector.
     * */
    GestureDetector gestureDetector;
    private boolean isFullScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        return inflater.inflate(R.layout.picture_full_screen_fragement_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final Context ctx = getContext();
        view.findViewById(R.id.backBtn).setOnClickListener(new BackButtonListener(this));
        this.photoView = (ZoomableImageView) view.findViewById(R.id.photoImageView);
        this.isFullScreen = false;
        // The fragment is its own gesture listener; the detector is package-visible so
        // PhotoTouchForwarder can feed it.
        this.gestureDetector = new GestureDetector(ctx, this);
        this.counterView = (TextView) view.findViewById(R.id.titleNumberOfPhotos);
        this.previousButton = (RelativeLayout) view.findViewById(R.id.previousPictureRL);
        this.nextButton = (RelativeLayout) view.findViewById(R.id.nextPictureRL);
        // JSON parsing runs off the main thread; onResult then builds the pager and touch handling
        // from the parsed object.
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return parseBlob();
            }

            @Override
            public final void onResult(Object data) {
                JSONObject result = (JSONObject) data;
                super.onResult(result);
                if (isActivityGone()) {
                    /**
                     * Do nothing because the fragment does not take present. It can happen because the fragment may be disconnected from activity.
                     */
                    return;
                }
                
                // A blob that failed to parse leaves no pager and no touch listener, so swipes and
                // taps on the photo do nothing.
                if (result == null) {
                    return;
                }
                // The pager starts at row 0 for the front image and row 1 for the back, and uses
                // the image column as its id column.
                pager = new PhotoPager(createCursor(result), previousButton, nextButton, !isFront ? 1 : 0,
                        "ZIMAGEFILENAME");
                // Attached only now, so taps and flings never reach the gesture handlers before
                // the pager exists.
                photoView.setOnTouchListener(new PhotoTouchForwarder(PictureFullScreenFragment.this));
            }

            private JSONObject parseBlob() {
                JSONObject jobj;
                try {
                    jobj = new JSONObject(blobData);
                } catch (Exception e) {
                    // Malformed or null blob data is reported through ExceptionReporter and turned
                    // into a null result.
                    ExceptionReporter.logException(e, false);
                    jobj = null;
                }
                return jobj;
            }
        });
    }
    
    protected static Cursor createCursor(JSONObject data) {
        // Builds a two-row cursor, front then back, with row ids IDENT and BACK; a missing JSON
        // key still produces its row because optString never returns null.
        final MatrixCursor cursor = new MatrixCursor(new String[] { "id",
                "ZIMAGEFILENAME", });
        cursor.addRow(new Object[] { IDENT, data.optString("front_image") });
        cursor.addRow(new Object[] { BACK, data.optString("back_image") });
        return cursor;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        // Each tap flips the state, so two taps return to the normal layout.
        isFullScreen = !isFullScreen;

        View topBarParentLayout = getView().findViewById(R.id.bannerDownGuidePhotoLL);
        View bottomBarParentLayout = getView().findViewById(R.id.bannerTopGuidePhotoLL);
        Window window = getActivity().getWindow();
        if (isFullScreen) {
            // Both window flags are swapped each time, since leaving FLAG_FORCE_NOT_FULLSCREEN set
            // would keep the status bar shown.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            topBarParentLayout.setVisibility(View.GONE);
            bottomBarParentLayout.setVisibility(View.GONE);
        } else {
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            topBarParentLayout.setVisibility(View.VISIBLE);
            bottomBarParentLayout.setVisibility(View.VISIBLE);
        }
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    // fling
    @Override
    public boolean onFling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
        // Distances are in pixels and velocities in pixels per second; the vertical drift limit
        // rejects diagonal swipes before any direction is tested.
        final int swipeMaxOffPath = 250;
        final int swipeMinDistance = 120;
        final int swipeThresholdVelocity = 200;

        if (Math.abs(firstEvent.getY() - secondEvent.getY()) > swipeMaxOffPath) {
            return false;
        }
        // A leftward swipe moves to the next image: e.g. x going from 400 to 250 covers 150, over
        // 120, and a horizontal speed of 800 passes the speed check.
        if (firstEvent.getX() - secondEvent.getX() > swipeMinDistance && // drop to left
                Math.abs(velocityX) > swipeThresholdVelocity) {
            if (pager != null) {
                pager.moveToNext();
            }
        } else if (secondEvent.getX() - firstEvent.getX() > swipeMinDistance && // drop to right
                Math.abs(velocityX) > swipeThresholdVelocity) {
            if (pager != null) {
                pager.moveToPrevious();
            }
        } else if (firstEvent.getY() - secondEvent.getY() > swipeMinDistance && // drop to top
                Math.abs(velocityX) > swipeThresholdVelocity) {
            // drop to top, need to implement an action here
        } else if (secondEvent.getY() - firstEvent.getY() > swipeMinDistance && // drop to bottom
                Math.abs(velocityX) > swipeThresholdVelocity) {
            // drop to bottom, need to implement an action here
        }
        // The fling is never reported as consumed.
        return false;
    }

    // scroll
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    // longpress
    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true makes the touch listener consume the down event, so the view keeps
        // receiving the rest of the gesture and the detector can report taps and flings.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AnalyticsReporter.logActivityView(REPORT_LOCATION);
        // The fragment requires arguments; AlbumDialogFragment passes on the bundle built by its
        // showDialog.
        blobData = getArguments().getString("blobData");
        isFront = getArguments().getBoolean("isFront");
    }

    @Override
    public void onDestroy() {
        if (pager != null) {
            // The pager exists only if parsing finished while the fragment was attached.
            pager.close();
        }
        counterView = null;
        blobData = null;
        super.onDestroy();
    }

    /* Constants */
    protected static final String REPORT_LOCATION = "PictureFullScreen";

    /** Row id of the front image. */
    private final static int IDENT = 1;
    /** Row id of the back image. */
    private final static int BACK = 2;

    final class PhotoPager extends CursorNavigator {

        /**
         * The constructor hands the position to the navigator and then calls setPosition again,
         * which loads that row's image and fills the counter.
         */
        public PhotoPager(Cursor cursor, View prevBtn, View nextBtn, int position, String idColumn) {
            super(cursor, prevBtn, nextBtn, position, idColumn);
            setPosition(position);
        }

        @Override
        public final void setCursor(Cursor cursor, int position) {
            // A missing or empty cursor, or a position past its size, leaves the navigator and the
            // image untouched.
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            if (position < 0 || position > cursor.getCount()) {
                return;
            }
            // The row's image column value is loaded before the navigator takes the cursor, and
            // the counter is refreshed last.
            cursor.moveToPosition(position);
            openDocument(cursor.getString(cursor.getColumnIndex(columnName)));
            super.setCursor(cursor, position);
            onCursorReady();
        }
        
        private void openDocument(String base64) {
            GuideVoyageDocumentsActivity.loadBase64Image(photoView, base64);
        }

        @Override
        public final void setPosition(int position) {
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }
            cursor.moveToPosition(position);
            openDocument(cursor.getString(cursor.getColumnIndex(columnName)));
            onCursorReady();
            super.setPosition(position);
        }

        @Override
        public final void onCursorReady() {
            // The counter shows the one-based page over the row count, e.g. position 1 of two rows
            // reads 2/2; a position past the last row clears it.
            final int nbPages = cursor.getCount();
            final int currentPagePosition = getPosition() + 1;

            if (nbPages > 0 && currentPagePosition <= nbPages) {
                counterView.setText(StringFormatter.format(counterView.getContext(), "%d/%d", Integer.valueOf(currentPagePosition), Integer.valueOf(nbPages)));
            } else {
                counterView.setText("");
            }

        }
        
        @Override
        public final void onPreviousSelected() {
            showCurrentPage();
            onCursorReady();
        }

        private void showCurrentPage() {
            // The current value is cast to String and loaded as the image, which relies on the
            // pager using the image column as its id column.
            openDocument((String)getCurrent());
        }

        @Override
        public final void onNextSelected() {
            showCurrentPage();
            onCursorReady();
        }

        @Override
        public final void stylePrevArrow(View prevButton, boolean enabled) {
            // Only a ViewGroup button has a label to recolor with the inherited colors; the
            // enabled state is set on any view.
            if (prevButton instanceof ViewGroup) {
                TextView prevLabel = (TextView) prevButton.findViewById(R.id.nextPictureIV);
                if (enabled) {
                    prevLabel.setTextColor(activeColor);
                } else {
                    prevLabel.setTextColor(inactiveColor);
                }
            }
            prevButton.setEnabled(enabled);
        }

        @Override
        public final void styleNextArrow(View nextButton, boolean enabled) {
            // Mirrors stylePrevArrow for the next button.
            if (nextButton instanceof ViewGroup) {
                TextView nextLabel = (TextView) nextButton.findViewById(R.id.previousPictureIV);
                if (enabled) {
                    nextLabel.setTextColor(activeColor);
                } else {
                    nextLabel.setTextColor(inactiveColor);
                }
            }
            nextButton.setEnabled(enabled);
        }

    }
}
