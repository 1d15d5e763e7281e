package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's ViewPager base; the pagers built on it override canScroll.
 */
public class ViewPagerFixed extends ViewPager {
    public ViewPagerFixed(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
