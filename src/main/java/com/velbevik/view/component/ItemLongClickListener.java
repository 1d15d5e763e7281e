/*
 * Long-press listener for adapter items that hands every long press to TouchInterceptor.startDrag
 * for its own interceptor. It returns that call's result as the consumed flag.
 */
package com.velbevik.view.component;

import android.view.View;
import android.widget.AdapterView;

final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
    private final TouchInterceptor touchInterceptor;

    public ItemLongClickListener(TouchInterceptor parent) {
        touchInterceptor = parent;
    }

    @Override
    public final boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        // The result comes entirely from TouchInterceptor.startDrag; position and id are
        // ignored.
        return TouchInterceptor.startDrag(touchInterceptor);
    }
}
