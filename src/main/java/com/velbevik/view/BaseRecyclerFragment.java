/*
 * Base for dialog-hosted recycler lists that load their data through the subclass's loadItems. The
 * list is laid out in one of two ways. When isDividerEnabled is true it is a vertical linear list
 * with a gray divider decoration. Otherwise the shared applyStyle setup is used with getSpanCount
 * columns. The defaults pick the second path with one column.
 */
package com.velbevik.view;

import android.content.Context;
import android.content.res.Resources;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.DividerDecoration;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.dialog.BaseRecyclerDialog;
import com.tahiti.R;

import java.util.ArrayList;

public abstract class BaseRecyclerFragment<DATA, ADAPTER extends RecyclerView.Adapter, RECYCLER_VIEW extends RecyclerView> extends BaseRecyclerDialog {

    @Override
    public final void setupRecyclerView() {
        // The divider path ignores getSpanCount entirely.
        if (isDividerEnabled()) {
            RecyclerView recyclerView = this.recyclerView;
            Context context = getContext();
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
            Resources resources = context.getResources();
            int dimension = (int) resources.getDimension(R.dimen.dip_margin_left_nav);
            // Color 0 is fully transparent, so whatever lies behind the list shows through.
            recyclerView.setBackgroundColor(0);
            // The decoration is built from the light gray color and two dimensions; an index of -1
            // appends it after any existing decorations.
            recyclerView.addItemDecoration(
                    new DividerDecoration(ContextCompat.getColor(recyclerView.getContext(), R.color.light_light_gray), (int) resources.getDimension(R.dimen.icon_space_width_for_separtor),
                            dimension), -1
            );
            return;
        }
        UtilsRecyclerView.applyStyle(this.recyclerView, false, getSpanCount(), getContext());
    }

    @Override
    public final Object loadData() {
        // Returns loadItems' list as a plain Object; BaseRecyclerAdapterFragment casts it back to
        // an ArrayList in createAdapter.
        return loadItems();
    }

    @Override
    public int getLayoutId() {
        return R.layout.recycler_view_dialog;
    }

    protected int getSpanCount() {
        return 1;
    }

    protected boolean isDividerEnabled() {
        return false;
    }

    public abstract ArrayList<DATA> loadItems();
}
