// Stand-in for ViewPagerBottomSheetBehavior of biz.laenger vpbs; hands on to material's BottomSheetBehavior.
package biz.laenger.android.vpbs;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

/**
 * A bottom sheet behaviour for sheets that hold a ViewPager. The sheet's movements are reported
 * to the callback in k.
 */
public class ViewPagerBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    /**
     * Told of the sheet's slides and state changes.
     */
    public abstract static class a_2 {
        /** The sheet moved. */
        public abstract void a(View bottomSheet);

        /** The sheet reached a new state. */
        public abstract void a(int newState);
    }

    /** The callback, or null. */
    public a_2 k;

    public ViewPagerBottomSheetBehavior() {
        addCallbackForwarder();
    }

    public ViewPagerBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
        addCallbackForwarder();
    }

    private void addCallbackForwarder() {
        addBottomSheetCallback(new BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (k != null) {
                    k.a(newState);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                if (k != null) {
                    k.a(bottomSheet);
                }
            }
        });
    }

    /**
     * @return the behaviour of the view, which must be a child of a CoordinatorLayout with this
     * behaviour
     */
    @SuppressWarnings("unchecked")
    public static <V extends View> ViewPagerBottomSheetBehavior<V> a(V view) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (!(params instanceof CoordinatorLayout.LayoutParams)) {
            throw new IllegalArgumentException("The view is not a child of CoordinatorLayout");
        }
        CoordinatorLayout.Behavior<?> behavior = ((CoordinatorLayout.LayoutParams) params).getBehavior();
        if (!(behavior instanceof ViewPagerBottomSheetBehavior)) {
            throw new IllegalArgumentException("The view is not associated with ViewPagerBottomSheetBehavior");
        }
        return (ViewPagerBottomSheetBehavior<V>) behavior;
    }

    /** Sets the peek height in pixels. */
    public final void c(int peekHeight) {
        setPeekHeight(peekHeight);
    }

    /** Sets the state, one of BottomSheetBehavior's STATE_ values. */
    public final void d(int state) {
        setState(state);
    }
}
