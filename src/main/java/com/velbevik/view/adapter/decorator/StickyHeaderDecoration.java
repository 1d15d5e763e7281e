package com.velbevik.view.adapter.decorator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

/**
 * Draws a section header view above each item whose section title differs
 * from the one of the previous visible item.
 */
public final class StickyHeaderDecoration extends RecyclerView.ItemDecoration {

    private final int headerType;

    /**
     * Always true in the only constructor, so the unpinned translation is never used.
     */
    private final boolean pinned;

    private final HeaderCallback callback;

    private View headerView;

    private TextView titleView;

    final int leftMargin;

    final int footerSpace;

    final int separatorMargin;

    public StickyHeaderDecoration(final Context ctx, final int headerTypeId, final HeaderCallback headerCallback) {
        headerType = headerTypeId;
        pinned = true;
        callback = headerCallback;
        leftMargin = (int) ctx.getResources().getDimension(R.dimen.dip_margin_left_nav);
        footerSpace = (int) CommonUtils.toPixels(70, ctx.getResources().getDisplayMetrics());
        separatorMargin = (int) ctx.getResources().getDimension(R.dimen.fake_sepator_margin);
    }

    @Override
    public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // The header view is inflated on the first draw and reused for every title afterwards.
        if (headerView == null) {
            // inflate the header view
            headerView =
                    LayoutInflater.from(parent.getContext()).inflate(R.layout.journal_fragment_header_row, parent, false);
            titleView = (TextView) headerView.findViewById(R.id.separatorLL);

            // pre-measure and pre-layout based on parent dimensions
            final View header = headerView;
            final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
            // Width matches the parent exactly and height is unspecified, so the header takes its
            // natural height; it is not remeasured if the parent later changes size.
            final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
            header.measure(ViewGroup.getChildMeasureSpec(widthSpec,
                                                         parent.getPaddingLeft() + parent.getPaddingRight(),
                                                         header.getLayoutParams().width),
                           ViewGroup.getChildMeasureSpec(heightSpec,
                                                         parent.getPaddingTop() + parent.getPaddingBottom(),
                                                         header.getLayoutParams().height));
            // A view that is never attached has no bounds; measure and layout give it a size so
            // draw and getHeight work.
            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
        }

        // Starts empty, so the first visible child with a non-empty title always gets a header.
        String previousHeaderText = "";
        for (int i = 0; i < parent.getChildCount(); i++) {
            final View child = parent.getChildAt(i);
            final int position = parent.getChildAdapterPosition(child);

            // skip views without an adapter position
            if (position < 0) {
                continue;
            }

            final String headerText = TextUtils2.toStringOrEmpty((Object) callback.getHeaderTitle(position));
            // The one shared header view must have this title set before it is drawn.
            titleView.setText(headerText);
            if (!previousHeaderText.equals(headerText)) {
                // draw a header only when the title changes
                final View header = headerView;

                // Draw a new header
                c.save();

                if (pinned) {
                    if (position == 0) {
                        // Math.max(0, -height) is 0 for any non-negative height, so position 0
                        // draws its header at the very top.
                        c.translate(0, Math.max(0, -header.getHeight()));
                    } else {
                        // Clamped at 0 so the header never goes above the list; e.g. child top
                        // 100, header 60 and separatorMargin 16 give 32.
                        c.translate(0, Math.max(0, child.getTop() - header.getHeight() - separatorMargin / 2));
                    }
                } else {
                    c.translate(0, child.getTop() - header.getHeight());
                }
                header.draw(c);
                c.restore();

                previousHeaderText = headerText;
            }
        }
    }

    @Override
    public void getItemOffsets(final Rect outRect, final View view, final RecyclerView parent, final RecyclerView.State
            state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = 0;
        outRect.right = 0;
        final int position = parent.getChildAdapterPosition(view);

        // Before the first draw, headerView is null, so rows laid out earlier reserve 10 px for a
        // header.
        int headerHeight = 10;
        if (headerView != null) {
            headerHeight = headerView.getMeasuredHeight();
        }

        if (callback.isHeader(position)) {
            // With header height 60 and separatorMargin 16, a header row reserves 52 px on top.
            outRect.top = headerHeight - separatorMargin / 2;
        } else {
            outRect.top = 0;
        }

        final int itemCount = state.getItemCount();
        // Only the last row gets footerSpace below it; when state.getItemCount() is 0, no row does.
        if (itemCount > 0 && position == itemCount - 1) {
            outRect.bottom = footerSpace;
        } else {
            outRect.bottom = 0;
        }
    }

    /**
     * Simple interface for providing some information required for a header
     * view (and divider for that header).
     */
    public interface HeaderCallback {

        /**
         * @param position
         *         - the first position is 0.
         *
         * @return whether a header is shown above this adapter position.
         */
        boolean isHeader(int position);

        /**
         * @param position
         *         - the first position is 0.
         *
         * @return the title for the section of this adapter position.
         */
        CharSequence getHeaderTitle(int position);
    }
}
