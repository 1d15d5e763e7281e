/*
 * Drives the trip screen's header. It looks up the menu, logo, title and picture pager views from
 * the activity, and keeps the logo hidden unless an image loads while infoModel has no images. It
 * also rotates the pager pages on its own. AutoScrollTask reposts itself on handler every 10
 * seconds and reaches the controller only through a weak reference, which must be set on
 * scrollTask.owner before a run does anything. reset cancels that loop, which also detaches the
 * pager's adapter.
 */
package com.velbevik.view.travel.slideshow;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.velbevik.deeplink.TripDetails;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.travel.GuideVoyageActivity;
import com.velbevik.view.travel.menu.VoyageItemsAdapter;
import com.tahiti.R;

import java.lang.ref.WeakReference;
import java.text.DateFormat;

public final class BannerController {

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds the
     * controller; that must be a Looper thread, normally the UI thread.
     */
    public final Handler handler;
    public final ViewPager picturePager;
    public final VoyageItemsAdapter.OnVisitSelectedListener listener;
    public final ViewGroup menuContainer;
    public final ImageViewWithCallBack headerLogo;
    public final TextView groupNameView;
    public final TextView yourTripView;
    public final TextView titleView;
    public final AutoScrollTask scrollTask;

    public DateFormat dateFormat;
    /**
     * Read by the logo load callback; while it is null, load results leave the logo's visibility
     * unchanged.
     */
    public TripDetails infoModel = null;

    public BannerController(final VoyageItemsAdapter.OnVisitSelectedListener listener,
                            final FragmentActivity fragmentActivity) {
        scrollTask = new AutoScrollTask();
        handler = new Handler();
        this.listener = listener;
        menuContainer = (ViewGroup) fragmentActivity.findViewById(R.id.menuItemContainerLL);
        headerLogo = (ImageViewWithCallBack) fragmentActivity.findViewById(R.id.hearderLogoIV);
        groupNameView = (TextView) fragmentActivity.findViewById(R.id.groupInfoNameTV);
        yourTripView = (TextView) fragmentActivity.findViewById(R.id.yourTripVoyageTV);
        titleView = (TextView) fragmentActivity.findViewById(R.id.titleDestinationTV);
        dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM,
                AppSettings.getLocale(fragmentActivity.getApplicationContext()));
        headerLogo.setVisibility(View.GONE);
        headerLogo.setImageCallBack(new ImageLoadCallback() {

            @Override
            public final void onLoadSuccess() {
                if (infoModel == null) {
                    return;
                }
                if (infoModel.hasImages()) {
                    headerLogo.setVisibility(View.GONE);
                } else {
                    headerLogo.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public final boolean onLoadFailure() {
                if (infoModel == null) {
                    return false;
                }
                headerLogo.setVisibility(View.GONE);
                return false;
            }
        });

        picturePager = (ViewPager) fragmentActivity.findViewById(R.id.pictureVP);
        // Consuming every touch keeps the pager's own touch handling from running, so pages change
        // only through AutoScrollTask.
        picturePager.setOnTouchListener(TouchConsumer.instance);
        picturePager.setPageTransformer(false, new GuideVoyageActivity.DepthPageTransformer());
    }

    public final void setMenuElevated(final boolean elevated) {
        if (elevated) {
            int elevation = 3;
            menuContainer.setElevation((int) CommonUtils.toPixels(elevation, menuContainer.getResources().getDisplayMetrics()));
        } else {
            menuContainer.setElevation(0);
        }

    }

    /**
     * Afterwards run returns at once even if a tick is still queued, since it checks cancelled
     * first.
     */
    public final void reset() {
        dateFormat = null;
        scrollTask.cancel();
    }

    public static final class AutoScrollTask implements Runnable {

        /**
         * Starts at 1 because the pager opens on page 0, so the first tick moves forward to page
         * 1.
         */
        private int page = 1;
        public boolean cancelled = false;
        public boolean paused = false;
        public WeakReference<BannerController> owner;

        @Override
        public final void run() {
            try {
                if (owner == null || cancelled) {
                    return;
                }
                final BannerController controller = owner.get();
                if (controller == null) {
                    return;
                }
                // While paused, the page stays put and the task checks again after 10 seconds.
                if (paused) {
                    controller.handler.postDelayed(this, 10000);
                    return;
                }
                // Drops any other queued copy of this task so only one tick stays pending.
                controller.handler.removeCallbacks(this);
                if (controller.headerLogo != null) {
                    controller.headerLogo.setVisibility(View.GONE);
                }
                final ViewPager pictureVP = controller.picturePager;
                final PagerAdapter adapter = pictureVP.getAdapter();
                if (adapter == null) {
                    return;
                }
                final int pageCount = adapter.getCount();
                // With fewer than two pages the task returns without reposting, so the rotation
                // stops until the task is posted again.
                if (pageCount < 2) {
                    return;
                }
                // With 3 pages the ticks show 1, then 2; then page reaches 3, jumps back to 0
                // without animation and becomes 1 again, so only the wrap is instant.
                if (page >= pageCount) {
                    page = 0;
                    pictureVP.setCurrentItem(page, false);
                } else {
                    pictureVP.setCurrentItem(page, true);
                }
                page++;
                // A cancel during this tick stops the repost; an exception is logged and also ends
                // the loop.
                if (cancelled) {
                    return;
                }
                controller.handler.postDelayed(this, 10000);
            } catch (final Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }

        public final void cancel() {
            // Clearing the weak reference makes later runs find no controller and return.
            cancelled = true;
            if (owner != null) {
                final BannerController controller = owner.get();
                if (controller != null) {
                    if (controller.picturePager != null) {
                        controller.picturePager.setAdapter(null);
                    }
                }
                owner.clear();
            }
        }
    }

}
