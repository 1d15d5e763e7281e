/*
 * Draws a sticky section header over the top of a RecyclerView whose adapter is a SectionedAdapter
 * with sticky headers enabled. onDrawOver takes the first visible child. If that child is not a
 * header row, the inner ViewCache replaces it with a header view. ViewCache walks back to the
 * section's header position, then creates, binds, measures and lays out a view through the adapter
 * and keeps it by header id. The draw then scans the later children for the next section's header,
 * which pushes the pinned header up and finally takes its place.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;


/**
 * Draws the header of the current section at the top of the list, caching header views by id.
 */
public final class CachedHeaderDecoration extends RecyclerView.ItemDecoration {

    private final ViewCache viewCache;

    /**
     * Always 0 here, so the push-up checks below compare the next header's raw top against 0 and
     * against the header height.
     */
    private final float offset;

    public CachedHeaderDecoration() {
        viewCache = new ViewCache();
        offset = 0.0f;
    }

    @Override
    public void onDrawOver(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        getClass().getName();

        final SectionedAdapter sectionedAdapter = findSectionAdapter(parent);
        if (sectionedAdapter == null) {
            return;
        }

        // When the first child is already a header row it is drawn as it is; otherwise a cached
        // header view for its section is drawn instead.
        View headerView = parent.getChildAt(0);
        int headerPosition = parent.getChildAdapterPosition(headerView);
        int headerType;
        // re-use existing header if possible
        if (!sectionedAdapter.isHeaderPosition(headerPosition)) {
            headerType = (int)sectionedAdapter.getItemHeaderType(headerPosition);
            // The key for the first lookup is getItemHeaderType of the first visible child's position.
            headerView = viewCache.mirrorCache(parent, headerType, headerPosition);
        } else {
            // For a header row, its header id is the value that later header rows are compared
            // against to find the next section.
            headerType = (int)sectionedAdapter.getHeaderId(headerPosition);
        }

        final int saveCount = c.save();
        // Starts at index 1 because child 0 is the one being covered; only the first header row
        // with a different id decides the result.
        for (int i = 1; i < parent.getChildCount(); i++) {
            final View potentialView = parent.getChildAt(i);
            headerPosition = parent.getChildAdapterPosition(potentialView);
            if (sectionedAdapter.isHeaderPosition(headerPosition) && headerType != sectionedAdapter.getHeaderId(headerPosition)) {
                float y = potentialView.getTop() + offset;
                // Once that header reaches or passes the top, it is drawn in place of the pinned
                // one and the method returns, restoring the canvas first.
                if (y <= 0) {
                    potentialView.draw(c);
                    c.restoreToCount(saveCount);
                    return;
                } else {
                    final float height = headerView.getHeight();
                    // Example: with a 48 px header and the next header's top at 30, the canvas
                    // moves by -18, so the pinned header's bottom meets the incoming one; at a top
                    // above 48 nothing moves.
                    if (y <= height) {
                        c.translate(0, y - height);
                    }
                    break;
                }
            }
        }
        headerView.draw(c);
        // Restoring to the saved count keeps the translate from affecting anything drawn later on
        // this canvas.
        c.restoreToCount(saveCount);
    }

    /**
     * Returns null, which callers treat as draw nothing, unless the adapter is present, has at
     * least one item, implements SectionedAdapter and has sticky headers enabled.
     */
    private static SectionedAdapter findSectionAdapter(final RecyclerView parent) {
        final RecyclerView.Adapter adapter = parent.getAdapter();

        if (adapter == null || adapter.getItemCount() <= 0) {
            return null;
        } else if (!(adapter instanceof SectionedAdapter)) {
            return null;
        }

        final SectionedAdapter sectionedAdapter = (SectionedAdapter) adapter;

        if (!sectionedAdapter.isStickyEnabled()) {
            return null;
        }

        return sectionedAdapter;
    }

    /**
     * Maps header ids to header views that were built through the adapter, so each id is created
     * and bound once and then reused on later frames.
     */
    final class ViewCache {
        final androidx.collection.LongSparseArray<View> cache;

        private ViewCache() {
            cache = new androidx.collection.LongSparseArray<>();
        }

        View mirrorCache(final RecyclerView parent, final int cacheKey, final int position) {

            final SectionedAdapter sectionedAdapter = findSectionAdapter(parent);
            if (sectionedAdapter == null) {
                return null;
            }

            // The caller's key, an item header type, is tried first; the header id found below is
            // the fallback.
            View header = cache.get(cacheKey, null);

            if (header == null) {
                // look backwards for the header of this section
                int headPos = position;
                // Steps back until it reaches a header position or index 0; for example, an item
                // at 7 in a section whose header is at 4 stops at 4.
                while (!sectionedAdapter.isHeaderPosition(headPos) && headPos - 1 >= 0) { headPos--; }
                final long headerId = sectionedAdapter.getHeaderId(headPos);
                header = cache.get(headerId, null);
                if (header == null) {
                    final SectionedAdapter adapter = findSectionAdapter(parent);

                    if (adapter != null) {
                        final RecyclerView.ViewHolder holder = adapter.createHeaderViewHolder(parent);

                        if (holder != null) {
                            // Binds with the header's own adapter position, not the item's.
                            adapter.bindHeaderViewHolder(holder, headPos);

                            header = holder.itemView;

                            if (header.getLayoutParams() == null) {
                                header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                                     ViewGroup.LayoutParams.WRAP_CONTENT));
                            }

                            // The width is fixed to the parent's width and the height is left
                            // open; getChildMeasureSpec subtracts the padding and applies the
                            // layout params, so a MATCH_PARENT header gets the padded width and a
                            // WRAP_CONTENT header is as tall as its content.
                            final int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(),
                                                                                   View.MeasureSpec.EXACTLY);
                            final int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(),
                                                                                    View.MeasureSpec.UNSPECIFIED);
                            header.measure(ViewGroup.getChildMeasureSpec(widthSpec,
                                                                         parent.getPaddingLeft() + parent.getPaddingRight(),
                                                                         header.getLayoutParams().width),
                                           ViewGroup.getChildMeasureSpec(heightSpec,
                                                                         parent.getPaddingTop() + parent
                                                                                 .getPaddingBottom(),
                                                                         header.getLayoutParams().height));
                            // Laid out at the origin, so drawing it puts it at the top of the
                            // canvas before any translate.
                            header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
                        }
                    }
                    // Stored under the header id, so the second lookup finds it for every item in
                    // the same section.
                    cache.put(headerId, header);
                }
            }

            return header;
        }
    }
}
