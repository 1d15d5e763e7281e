/*
 * A RecyclerView with helpers for reading visible positions under linear or staggered grid layout
 * managers, for jumping or smooth-scrolling to a position, and for an optional empty view.
 * setAdapter and swapAdapter both move headerObserver from the old adapter to the new one and then
 * call updateEmptyView, so the empty view is visible only while the adapter reports zero items.
 * adapterSet records which of the two installed the adapter, so reset clears it through the same
 * call. The position getters fall back to 0 when there is no layout manager, an unsupported one,
 * or an exception.
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.velbevik.tools.ExceptionReporter;

public class StickyListHeadersRecyclerGridView extends RecyclerView {

    /**
     * Assigning this field directly skips the hide-and-update step that setEmptyView performs.
     */
    public View emptyView;

    /***
     * True when the current adapter was installed through swapAdapter
     */
    private boolean adapterSet;

    private LinearSmoothScroller headerScroller;
    /**
     * Passed to the staggered grid queries; while it is null, StaggeredGridLayoutManager allocates
     * a fresh array sized to its span count.
     */
    private int[] staggeredPositions;

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScroller(context);
    }

    public StickyListHeadersRecyclerGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScroller(context);
    }

    private void initScroller(Context context) {
        headerScroller = new LinearSmoothScroller(context) {
            @Override
            public final int getVerticalSnapPreference() {
                // -1 is LinearSmoothScroller.SNAP_TO_START, so the target item ends aligned with
                // the top edge.
                return -1;
            }

            @Override
            public final float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel; at 480 dpi this is about 0.0104, so 1000 pixels take
                // roughly 10 ms, and a smaller value scrolls faster.
                return 5f / displayMetrics.densityDpi;
            }
        };
    }

    public int getFirstVisiblePosition() {
        try {
            int firstPosition = 0;
            RecyclerView.LayoutManager manager = getLayoutManager();
            if (manager != null) {
                if (manager instanceof StaggeredGridLayoutManager) {
                    // One position is returned per span and only the first span's is used: with
                    // results [4, 3] this gives 4, not the smaller 3.
                    int[] positions = ((StaggeredGridLayoutManager) manager).findFirstVisibleItemPositions(staggeredPositions);
                    if (positions != null && positions.length > 0)
                        firstPosition = positions[0];
                } else if (manager instanceof LinearLayoutManager) {
                    // With no child laid out this returns RecyclerView.NO_POSITION (-1), which is
                    // passed through rather than replaced by 0.
                    firstPosition = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
                }
            }
            return firstPosition;
        } catch (Exception e) {
            return 0;
        }

    }

    public void setSelection(int position) {
        RecyclerView.LayoutManager manager = getLayoutManager();
        // Positions at or past the layout manager's item count are ignored.
        if (manager != null && position < getLayoutManager().getItemCount()) {
            manager.scrollToPosition(position);
        }
    }

    public void setSelectionNew(int position) {
        scrollToPositionWithOffset(position);
    }

    public final void scrollToPositionWithOffset(int position) {
        if (getLayoutManager() instanceof LinearLayoutManager) {
            LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
            int offset = 0;
            // An offset of 0 puts the item's top at the list's top edge; layout managers that are
            // not linear ignore the call.
            layoutManager.scrollToPositionWithOffset(position, offset);
        }
    }

    /**
     * Scrolls quickly with the header scroller until the item is at the top. Does nothing with no
     * layout manager.
     */
    public final void scrollToItem(int position) {
        RecyclerView.LayoutManager manager = getLayoutManager();
        if (manager != null) {
            // A new scroller is built before each scroll instead of reusing the one made in the
            // constructor.
            initScroller(getContext());
            headerScroller.setTargetPosition(position);
            manager.startSmoothScroll(headerScroller);
        }
    }

    public int getLastVisiblePosition() {
        try {
            int lastPosition = 0;
            RecyclerView.LayoutManager manager = getLayoutManager();
            if (manager != null) {
                if (manager instanceof StaggeredGridLayoutManager) {
                    int[] positions = ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(staggeredPositions);
                    if (positions != null && positions.length > 0)
                        lastPosition = positions[0];
                } else if (manager instanceof LinearLayoutManager) {
                    lastPosition = ((LinearLayoutManager) manager).findLastVisibleItemPosition();
                }
            }
            return lastPosition;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Unlike getLastVisiblePosition, the linear case counts only fully visible items, so it can
     * return -1 when none is fully shown.
     */
    public final int getLastItemPosition() {
        try {
            int lastItemPosition = 0;
            RecyclerView.LayoutManager manager = getLayoutManager();
            if (manager != null) {
                if (manager instanceof StaggeredGridLayoutManager) {
                    int[] positions = ((StaggeredGridLayoutManager) manager).findLastVisibleItemPositions(staggeredPositions);
                    if (positions != null && positions.length > 0)
                        lastItemPosition = positions[0];
                } else if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) manager;
                    lastItemPosition = linearLayoutManager.findLastCompletelyVisibleItemPosition();
                } else {
                    return 0;
                }
            }
            return lastItemPosition;
        } catch (Exception e) {
            return 0;
        }
    }

    public final int getFirstItemPosition() {
        try {
            int firstItemPosition = 0;
            RecyclerView.LayoutManager manager = getLayoutManager();
            if (manager != null) {
                if (manager instanceof StaggeredGridLayoutManager) {
                    int[] positions = ((StaggeredGridLayoutManager) manager).findFirstVisibleItemPositions(staggeredPositions);
                    if (positions != null && positions.length > 0)
                        firstItemPosition = positions[0];
                } else if (manager instanceof LinearLayoutManager) {
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) manager;
                    firstItemPosition = linearLayoutManager.findFirstCompletelyVisibleItemPosition();
                    // When no child is found, the value from findFirstVisibleItemPosition() is used instead of -1.
                    if (firstItemPosition == -1) {
                        firstItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    }
                } else {
                    return 0;
                }
            }
            return firstItemPosition;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The view is hidden first; if no adapter is set yet, it stays hidden until one is installed.
     */
    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        if (this.emptyView != null) {
            this.emptyView.setVisibility(GONE);
        }
        updateEmptyView();
    }

    final void updateEmptyView() {
        if (emptyView != null && getAdapter() != null) {
            // An adapter with 0 items shows the empty view; any other count hides it.
            boolean emptyViewVisible = getAdapter().getItemCount() == 0;
            emptyView.setVisibility(emptyViewVisible ? VISIBLE : GONE);
        }
    }

    public final void hideEmptyView() {
        if (emptyView != null) {
            emptyView.setVisibility(GONE);
        }
    }

    /**
     * Clears the adapter through the same path that installed it, then forgets the empty view
     * without changing its visibility and removes all scroll listeners.
     */
    public final void reset() {
        if (adapterSet)
            swapAdapter(null, true);
        else
            setAdapter(null);
        emptyView = null;
        clearOnScrollListeners();
    }

    @Override
    public final void swapAdapter(RecyclerView.Adapter adapter, boolean removeAndRecycleExistingViews) {
        RecyclerView.Adapter oldAdapter = getAdapter();
        // The hasObservers check avoids calling unregister when the adapter has no observers at
        // all.
        if (null != oldAdapter && oldAdapter.hasObservers()) {
            oldAdapter.unregisterAdapterDataObserver(headerObserver);
        }
        super.swapAdapter(adapter, removeAndRecycleExistingViews);
        if (null != adapter) {
            adapter.registerAdapterDataObserver(headerObserver);
        }
        // Set even when the new adapter is null, so a later reset goes through swapAdapter again.
        adapterSet = true;
        updateEmptyView();
    }

    @Override
    public void setAdapter(RecyclerView.Adapter adapter) {
        // Any exception during the swap is logged and swallowed, so the caller gets no signal and
        // the empty view may not be updated.
        try {
            adapterSet = false;
            RecyclerView.Adapter oldAdapter = getAdapter();

            if (null != oldAdapter && oldAdapter.hasObservers()) {
                oldAdapter.unregisterAdapterDataObserver(headerObserver);
            }

            super.setAdapter(adapter);

            if (null != adapter) {
                adapter.registerAdapterDataObserver(headerObserver);
            }

            updateEmptyView();
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    /**
     * Keeps the empty view in step with the item count on full changes and on the insert and remove range
     * callbacks.
     */
    private final RecyclerView.AdapterDataObserver headerObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public final void onChanged() {
            updateEmptyView();
        }

        @Override
        public final void onItemRangeInserted(int positionStart, int itemCount) {
            updateEmptyView();
        }

        @Override
        public final void onItemRangeRemoved(int positionStart, int itemCount) {
            updateEmptyView();
        }
    };
}
