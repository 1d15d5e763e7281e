/*
 * Shows every item of an android.widget.Adapter as a child of a LinearLayout, without scrolling or
 * view recycling. The DataChangeObserver, registered on the adapter, rebuilds all children on each
 * change. It snapshots the current children, removes them, then asks the adapter for each item in
 * order, offering the old child at the same index as the view to reuse. With separators on, the
 * layout gets a light grey background and every item after the first gets a top margin of
 * separatorHeight, so the background shows between items as a line.
 */
package com.velbevik.view.component.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.tahiti.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LinearListView extends LinearLayout {
    private boolean withSeparator;
    private int separatorHeight;
    private Adapter adapter;

    /**
     * The observer reads this view's adapter field directly, so it must only be triggered while an
     * adapter is set.
     */
    private DataChangeObserver dataSetObserver = new DataChangeObserver(this);

    public LinearListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public void readAttributes(AttributeSet attrs) {
        if (attrs != null) {
            try {
                // The height is computed once from display metrics through CommonUtils.toPixels;
                // when attrs is null it stays 0 and separators leave no gap.
                separatorHeight = (int) CommonUtils.toPixels(1, getResources().getDisplayMetrics());
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
    }

    public void setWithSeparator(boolean value) {
        withSeparator = value;
        if (value)
            setBackgroundColor(ContextCompat.getColor(getContext(), R.color.ultraLightGreyBkgColor));
        else
            setBackgroundColor(Color.TRANSPARENT);
        // Rebuilds the children at once so the margins and background match the new setting.
        if (null != adapter)
            dataSetObserver.onChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter adapter) {
        if (null != this.adapter) {
            try {
                // A failure to unregister is logged and ignored, so the new adapter is still
                // installed.
                this.adapter.unregisterDataSetObserver(dataSetObserver);
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }

        // A null adapter clears all children and leaves no observer registered.
        if (null == adapter) {
            this.adapter = null;
            removeAllViews();
            return;
        }

        this.adapter = adapter;
        this.adapter.registerDataSetObserver(dataSetObserver);

        // Children are removed before the first rebuild, so views from a previous adapter are
        // never offered to the new one for reuse.
        removeAllViews();
        dataSetObserver.onChanged();

    }

    final class DataChangeObserver extends DataSetObserver {
        LinearListView listView;

        public DataChangeObserver(LinearListView listView) {
            this.listView = listView;
        }

        @Override
        public final void onChanged() {
            // The children are copied first because removeAllViews empties the layout's own child
            // list.
            List<View> oldViews = new ArrayList<>(listView.getChildCount());
            for (int i = 0; i < listView.getChildCount(); i++) {
                View v = listView.getChildAt(i);
                oldViews.add(v);
            }

            Iterator<View> views = oldViews.iterator();
            listView.removeAllViews();
            final int count = listView.adapter.getCount();
            for (int i = 0; i < count; i++) {
                View old = views.hasNext() ? views.next() : null;
                View view = listView.adapter.getView(i, old, listView);
                // Only views whose layout params are MarginLayoutParams get margins; for three
                // such items the top margins become 0, separatorHeight, separatorHeight.
                if (withSeparator && null != view.getLayoutParams() && view.getLayoutParams() instanceof
                        MarginLayoutParams) {
                    if (0 == i || ((i - 1) >= count)) {
                        ((MarginLayoutParams) view.getLayoutParams()).topMargin = 0;
                    } else {
                        ((MarginLayoutParams) view.getLayoutParams()).topMargin = separatorHeight;
                    }
                }
                listView.addView(view);
            }
            super.onChanged();
        }

        @Override
        public final void onInvalidated() {
            // Invalidation drops every child.
            listView.removeAllViews();
            super.onInvalidated();
        }
    }
}
