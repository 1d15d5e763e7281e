/*
 * Contract for objects that hand out a header View for a RecyclerView, given a position and an
 * item count.
 */
package com.velbevik.view.adapter.decorator.cache;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public interface ViewProvider {
    public View getView(final RecyclerView view, final int position, final int itemCount);
}
