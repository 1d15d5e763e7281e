/*
 * Shows a list of ItemInfo choices loaded by the subclass's getItems and reports the tapped item's
 * id to a ValueChangeListener parent fragment or activity, with getSelectedId as the parent id,
 * before closing. A result with exactly one item is chosen at once without showing the list. Its
 * dismissal is posted through DismissHandler, so it runs after the loader callback returns.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.BaseRecyclerAdapter;
import com.velbevik.view.fragment.recycler.adapter.BaseListAdapter;
import com.velbevik.view.fragment.recycler.adapter.BaseViewHolder;
import com.velbevik.view.fragment.recycler.adapter.ItemSelectedCallback;
import com.velbevik.view.item.ItemInfo;
import com.tahiti.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class SelectionListDialog extends RecyclerListDialog {

	private DismissHandler dismissHandler = new DismissHandler(this);

	@Override
	protected RecyclerView.Adapter createAdapter(Object data) {
		return createAdapter((ArrayList<ItemInfo>) data);
	}

	static final class DismissHandler extends Handler {
		/**
		 * Held weakly so a pending message does not keep a destroyed dialog alive; a cleared
		 * reference turns the message into a no-op.
		 */
		private final WeakReference<RecyclerListDialog> dialogRef;

		public DismissHandler(RecyclerListDialog dialog) {
			this.dialogRef = new WeakReference<>(dialog);
		}

		@Override
		public final void handleMessage(Message msg) {
			RecyclerListDialog dialog = dialogRef.get();
			if (dialog != null)
				dialog.dismiss();
		}
	}

	@Override
	public final void onLoadFinished(Loader loader, Object data) {
		ArrayList<ItemInfo> items = (ArrayList<ItemInfo>) data;
		if (recyclerView == null) return;
		if (isActivityGone()) return;
		// A single null item neither notifies nor sets an adapter, leaving the dialog open with an
		// empty list.
		if (items != null && items.size() == 1) {
			ItemInfo item = items.get(0);
			// if only one item, select it right away
			if (item != null) {
				notifySelection(getSelectedId(), item.id);
				if (dismissHandler != null) {
					dismissHandler.sendEmptyMessage(0);
				}
			}
		} else {
			super.onLoadFinished(loader, items);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulled so a load that finishes after destroy sends no dismiss message.
		dismissHandler = null;
	}

	protected BaseListAdapter createAdapter(ArrayList<ItemInfo> items) {
		return new BaseRecyclerAdapter<BaseViewHolder>(items, new SelectionListener(this), getContext()) {

			@Override
			public final BaseViewHolder createViewHolder(ViewGroup parent, int viewType, ItemSelectedCallback listener) {
				View view = null;
				// Any other view type leaves view null when the holder is built.
				if (viewType == 0) {
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item, parent, false);
				} else if (viewType == 1) {
					view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_v3_item_subject, parent, false);
				}
				return new BaseRecyclerAdapter.ItemViewHolder(view, listener);
			}

		};
	}

	public final void onItemSelected(ItemInfo item) {
		notifySelection(getSelectedId(), item.id);
		dismiss();
	}

	protected void notifySelection(int parentId, int value) {
		// The parent fragment takes precedence over the activity; if neither implements
		// ValueChangeListener the selection is dropped.
		if (getParentFragment() instanceof ValueChangeListener) {
			(((ValueChangeListener) getParentFragment())).onValueChanged(parentId, value);
		} else {
			if (getActivity() instanceof ValueChangeListener) {
				(((ValueChangeListener) getActivity())).onValueChanged(parentId, value);
			}
		}
	}

	@Override
	final protected Object loadData() {
		return getItems();
	}

	protected abstract ArrayList<ItemInfo> getItems();

	protected abstract int getSelectedId();

}
