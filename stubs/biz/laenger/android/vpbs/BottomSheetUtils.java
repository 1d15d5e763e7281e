// Stand-in for BottomSheetUtils of biz.laenger vpbs.
package biz.laenger.android.vpbs;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Helpers for a ViewPager inside a bottom sheet.
 */
public final class BottomSheetUtils {

    private BottomSheetUtils() {
    }

    /**
     * Pager listener that, when another page is selected, lays the bottom sheet out again, so
     * that its behaviour looks up the scrolling child anew.
     */
    public static final class BottomSheetViewPagerListener extends ViewPager.SimpleOnPageChangeListener {
        private final ViewPager viewPager;
        private final View bottomSheet;

        public BottomSheetViewPagerListener(ViewPager viewPager, View bottomSheet, byte unused) {
            this.viewPager = viewPager;
            this.bottomSheet = bottomSheet;
        }

        @Override
        public void onPageSelected(int position) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    bottomSheet.requestLayout();
                }
            });
        }
    }
}
