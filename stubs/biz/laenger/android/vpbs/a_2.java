// Stand-in for BottomSheetUtils of biz.laenger vpbs (short name a_2).
package biz.laenger.android.vpbs;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Helpers for a ViewPager inside a bottom sheet.
 */
public final class a_2 {

    private a_2() {
    }

    /**
     * Pager listener that, when another page is selected, lays the bottom sheet out again, so
     * that its behaviour looks up the scrolling child anew.
     */
    public static final class a_3 extends ViewPager.SimpleOnPageChangeListener {
        private final ViewPager viewPager;
        private final View bottomSheet;

        public a_3(ViewPager viewPager, View bottomSheet, byte unused) {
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
