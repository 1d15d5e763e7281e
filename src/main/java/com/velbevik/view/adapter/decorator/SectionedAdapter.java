package com.velbevik.view.adapter.decorator;

import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Adapter with section headers, used by the header and spacing decorations.
 */
public interface SectionedAdapter<VH extends RecyclerView.ViewHolder> {

    // item decoration
    int getItemIndexInSection(int position);

    /**
     * Decorations call this with any child position; header rows get no spacing and are drawn as
     * sticky headers.
     */
    boolean isHeaderPosition(int position);

    boolean isStickyEnabled();

    /**
     * Read once when a GridSpacingDecoration is built; later changes are not seen there.
     */
    int getSpanCount();

    // headers sticky decoration
    int getSectionForPosition(int position);

    long getHeaderId(int position);

    /**
     * Used as a header cache key for non-header positions by the floating and cached header
     * decorations.
     */
    long getItemHeaderType(int position);

    // binding and creating view holders
    VH createHeaderViewHolder(ViewGroup parent);

    void bindHeaderViewHolder(VH holder, int position);

}
