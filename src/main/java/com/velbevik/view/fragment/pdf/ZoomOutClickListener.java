/*
 * Counterpart of ZoomInClickListener for the minus button, zooming the top page of the list out.
 */
package com.velbevik.view.fragment.pdf;

import android.view.View;

final class ZoomOutClickListener implements View.OnClickListener {
    private final PdfRecyclerFragment fragment;

    public ZoomOutClickListener(PdfRecyclerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {

        // The first visible position is selected again so the top page is aligned before its
        // holder is read from child 0 through the view tag.
        int headerCount = fragment.recyclerView.getFirstVisiblePosition();

        fragment.recyclerView.setSelection(headerCount);
        final View firstChild = fragment.recyclerView.getChildAt(0);
        if (firstChild != null) {
            Object tag = firstChild.getTag();
            if (tag instanceof PdfRecyclerFragment.PdfRecyclerAdapter.PdfPageViewHolder) {
                PdfRecyclerFragment.PdfRecyclerAdapter.PdfPageViewHolder holder = (PdfRecyclerFragment.PdfRecyclerAdapter.PdfPageViewHolder) tag;
                if (holder.imageView != null && !fragment.isActivityGone()) {
                    holder.imageView.zoomOut();
                }
            }
        }
    }
}
