package com.velbevik.view.component;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * Scroll view that keeps a synchronized view aligned with the bottom of an anchor view, and pinned to the top
 * of the scrolled area once scrolled past it.
 */
public class SynchronizedScrollViewBottomAnchor extends ScrollView {

    private View syncedView;
    private boolean syncedOnTop;
    Handler topHandler;
    private View anchorView;

    public SynchronizedScrollViewBottomAnchor(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SynchronizedScrollViewBottomAnchor(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Set the view whose bottom the synced view is aligned to
     */
    public void setAnchorView(View view){
        this.anchorView = view;
        alignSyncedView();
    }

    /**
     * offsetTopAndBottom moves relative to the current position, so the offset is the gap: anchor
     * bottom 300 and synced bottom 250 shift the view down by 50.
     */
    private void alignSyncedView(){

        if(anchorView == null || syncedView == null){
            return;
        }

        // align the bottom of the synced view with the bottom of the anchor view
        int offsetY = anchorView.getBottom() - syncedView.getBottom();
        syncedView.offsetTopAndBottom(offsetY);
    }

    /**
     * Set the view that will be synchronized with this view
     */
    public void setSynchronizedView(View syncedView){
        // Both setters realign, so they can be called in either order. Nothing moves until both
        // are set.
        this.syncedView = syncedView;
        alignSyncedView();
    }

    /**
     * Handler notified when the synced view reaches (1) or leaves (0) the top
     */
    public void setOnSyncViewOnTop(Handler handler){
        this.topHandler = handler;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Layout resets child positions, so the synced view is realigned after every pass.
        this.alignSyncedView();
        if(syncedOnTop && syncedView != null){
            int offsetY = this.getScrollY() - syncedView.getTop();
            if(offsetY >= 0){
                syncedView.offsetTopAndBottom(offsetY);
            } else {
                syncedOnTop = false;
                if(topHandler != null){
                    topHandler.sendEmptyMessage(0);
                }
            }
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if(anchorView == null || syncedView ==null){
            return;
        }

        // Align the synced view with the top of this scrollview
        int offsetY = this.getScrollY() - syncedView.getTop();
        // Negative means the synced view is still below the top of the visible area, so it returns
        // to the anchor.
        if(offsetY < 0){
            if(syncedOnTop && topHandler != null){
                // 0 is sent only when leaving the pinned state. syncedOnTop becomes true only when
                // a handler exists.
                topHandler.sendEmptyMessage(0);
            }

            syncedOnTop = false;
            alignSyncedView();
            return;
        }

        // Moves the view so its top equals scrollY, pinning it at the visible top.
        syncedView.offsetTopAndBottom(offsetY);
        if(!syncedOnTop && topHandler != null){
            syncedOnTop = true;
            topHandler.sendEmptyMessage(1);
        }
    }

}
