/*
 * Sets up list RecyclerViews. applyStyle gives the view a fixed size and a linear layout manager
 * whose smooth scrolls finish almost at once. It then appends a spacing decoration whose offsets
 * depend on a numeric type. The type chooses the regular bottom margin, may set a larger bottom
 * margin for the last row, and decides whether the first row gets a top margin. When
 * drawLastDivider is set, header rows of a SectionedAdapter are left without offsets. The offsets
 * are computed from the RecyclerView state on each layout pass.
 */
package com.velbevik.view.adapter.decorator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.LinearSmoothScroller;

import com.velbevik.tools.CommonUtils;
import com.tahiti.R;

public final class UtilsRecyclerView
{

    /**
     * Setup RecyclerView.
     *
     * @param rv RecyclerView
     * @param context context
     */
    public static void applyStyle(final RecyclerView rv, final boolean drawLastDivider, final int layoutType,
                                  final Context context)
    {
        setupRecyclerView(rv, context);
        addDividerDecoration(rv, context.getResources(), drawLastDivider, layoutType);
    }

    /**
     * Setup RecyclerView.
     *
     * @param rv RecyclerView
     * @param context context
     */
    public static void setupRecyclerView(final RecyclerView rv, final Context context)
    {
        // Tells RecyclerView that its own size does not depend on adapter contents, so item
        // changes need no relayout of the view itself.
        rv.setHasFixedSize(true);
        final SpeedyLinearLayoutManager speedyLinearLayoutManager = new SpeedyLinearLayoutManager(context);
        rv.setLayoutManager(speedyLinearLayoutManager);
    }

    /**
     * Linear layout manager whose smooth scroll runs almost instantly.
     */
    public static class SpeedyLinearLayoutManager extends LinearLayoutManager
    {
        /**
         * A scroller instance created with the layout manager; each scroll request uses a new one.
         */
        final LinearSmoothScroller smoothScroller;

        public SpeedyLinearLayoutManager(final Context context)
        {
            super(context);
            smoothScroller = createSmoothScroller(context);
        }

        private LinearSmoothScroller createSmoothScroller(final Context context)
        {
            return new LinearSmoothScroller(context)
            {
                @Override
                public PointF computeScrollVectorForPosition(final int targetPosition)
                {
                    return super.computeScrollVectorForPosition(targetPosition);
                }

                @Override
                public float calculateSpeedPerPixel(final DisplayMetrics displayMetrics)
                {
                    // LinearSmoothScroller uses this as milliseconds per pixel; at a densityDpi of
                    // 480 it is about 2e-7 ms, so even a long scroll takes almost no time.
                    return 0.0001F / displayMetrics.densityDpi;
                }
            };
        }

        /**
         * Has the four-argument signature RecyclerView uses when a layout manager class is named
         * in layout XML.
         */
        public SpeedyLinearLayoutManager(final Context context, final AttributeSet attrs, final int defStyleAttr,
                                         final int defStyleRes)
        {
            super(context, attrs, defStyleAttr, defStyleRes);
            smoothScroller = createSmoothScroller(context);
        }

        @Override
        public void smoothScrollToPosition(final RecyclerView recyclerView, final RecyclerView.State state, final int position)
        {
            // Creates a new scroller for each call, sets its target position and passes it to
            // startSmoothScroll(...).
            final LinearSmoothScroller scroller = createSmoothScroller(recyclerView.getContext());
            scroller.setTargetPosition(position);
            startSmoothScroll(scroller);
        }
    }

    /**
     * Add divider decoration.
     *
     * @param rv RecyclerView
     * @param res resources
     */
    private static void addDividerDecoration(final RecyclerView rv, final Resources res,
                                             final boolean drawLastDivider, final int type)
    {
        // Type 36 without drawLastDivider adds no decoration at all.
        if (type == 36 && !drawLastDivider) {
            return;
        }

        // types 33, 34 and 35 use a larger bottom margin after the last item
        final int margin;
        // Stays -1 for every other type; finalLastMargin is read only for types 33, 34 and 35.
        int lastMargin = -1;
        if (1 == type || 4 == type || 5 == type) {
            margin = (int) CommonUtils.toPixels(1, res.getDisplayMetrics());
        } else if (2 == type || 3 == type) {
            margin = (int) res.getDimension(R.dimen.dip_margin_left_nav);
        } else if (33 == type) {
            margin = (int) res.getDimension(R.dimen.dip_margin_left_nav);
            lastMargin = (int) CommonUtils.toPixels(65, res.getDisplayMetrics());
        } else if (35 == type) {
            margin = (int) CommonUtils.toPixels(10, res.getDisplayMetrics());
            lastMargin = (int) CommonUtils.toPixels(65, res.getDisplayMetrics());
        } else if (34 == type) {
            margin = 0;
            lastMargin = (int) CommonUtils.toPixels(65, res.getDisplayMetrics());
        } else {
            margin = (int) CommonUtils.toPixels(1, res.getDisplayMetrics());
        }
        final int finalLastMargin = lastMargin;
        // Index -1 appends this decoration after any that were already added.
        rv.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent,
                          final RecyclerView.State state) {
                final int position = parent.getChildAdapterPosition(view);
                // Header rows keep their untouched offsets only when drawLastDivider is set and
                // the adapter is sectioned; otherwise they get the same offsets as items.
                if (drawLastDivider && parent.getAdapter() instanceof SectionedAdapter) {
                    final SectionedAdapter sectionAdapter = (SectionedAdapter) parent.getAdapter();
                    if (sectionAdapter.isHeaderPosition(position)) {
                        //is a title.
                        return;
                    }
                }
                final int marginToUse;
                // Type 5 drops the bottom margin on the row whose position equals state.getItemCount() minus
                // 1.
                if (5 == type && position == state.getItemCount()-1) {
                    marginToUse = 0;
                } else if ((35 == type || 33 == type || 34 == type)
                        && position == state.getItemCount()-1) {
                    marginToUse = finalLastMargin;
                } else {
                    marginToUse = margin;
                }

                outRect.bottom = marginToUse;
                outRect.left = 0;
                outRect.right = 0;

                // Only the first row can get a top margin, equal to margin, and only for types
                // other than 3, 4, 5, 33 and 34; for example, type 2 gets it and type 33 does not.
                if (position == 0 && 3 != type && 4 != type && 5 != type
                        && 33 != type && 34 != type) {
                    outRect.top = margin;
                } else {
                    outRect.top = 0;
                }
            }
        }, -1);
    }

}
