/*
 * Fixes the list view type of BaseRecyclerDialog to a plain RecyclerView.
 */
package com.velbevik.view.fragment.dialog;

import androidx.recyclerview.widget.RecyclerView;

public abstract class RecyclerListDialog<T extends RecyclerView.Adapter, D> extends BaseRecyclerDialog<T, D, RecyclerView> {

}
