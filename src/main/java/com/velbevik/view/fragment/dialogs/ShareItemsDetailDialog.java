/*
 * Full-screen dialog listing the labels of items still waiting to be shared. An AsyncTaskLoader
 * with id 0 reads the labels from SuggestionDao; it is started in onActivityCreated and destroyed
 * in onDestroy. onLoadFinished wraps the list in an ItemsAdapter on the RecyclerView. A failed
 * load is logged and treated like an empty result, leaving the list without an adapter.
 */
package com.velbevik.view.fragment.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.SuggestionDao;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

import java.util.ArrayList;

public class ShareItemsDetailDialog extends DialogHelper implements LoaderManager.LoaderCallbacks<ArrayList<String>> {

    private RecyclerView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.share_items_detail_activity, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new ShareDetailBackListener(this));
        listView = (RecyclerView) view.findViewById(R.id.listView);
        // Passes vertical orientation to the shared RecyclerView styling helper before any data
        // arrives.
        UtilsRecyclerView.applyStyle(listView, true, LinearLayoutManager.VERTICAL, getContext());
    }

    public static void showDialog(FragmentManager fm) {
        DialogHelper.presentFragment(fm, ShareItemsDetailDialog.class.toString());
        ShareItemsDetailDialog dialog = new ShareItemsDetailDialog();
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(new Bundle());
        dialog.show(fm, ShareItemsDetailDialog.class.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Loader id 0 is the only one used, and onDestroy destroys the same id. initLoader reuses
        // an existing loader with that id instead of creating another.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dropping the adapter and scroll listeners releases the row views before the field is
        // nulled; the loader callbacks check that field afterwards.
        if (null != listView) {
            listView.setAdapter(null);
            listView.clearOnScrollListeners();
            listView = null;
        }
        getLoaderManager().destroyLoader(0);
    }

    @Override
    public final Loader<ArrayList<String>> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<ArrayList<String>>(getActivity()) {
            @Override
            public ArrayList<String> loadInBackground() {
                // Any exception from the DAO is logged as non-fatal and null is returned, which
                // onLoadFinished treats as an empty list.
                try {
                    return SuggestionDao.getInstance(ShareItemsDetailDialog.this.getContext())
                            .getPendingLabels(ShareItemsDetailDialog.this.getContext());
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                }
                return null;
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not load on start by itself, so forceLoad starts the
                // background read each time loading starts; no result is cached here.
                forceLoad();
            }
        };
    }

    @Override
    public final void onLoadFinished(Loader<ArrayList<String>> loader, ArrayList<String> data) {
        // Results are dropped once the list view or the activity is gone.
        if (null == listView || isActivityGone()) {
            return;
        }
        // Null or empty data clears the adapter instead of setting an empty one.
        if (data == null || data.isEmpty()) {
            listView.setAdapter(null);
            return;
        }
        listView.setAdapter(new ItemsAdapter(data));
    }

    @Override
    public final void onLoaderReset(Loader<ArrayList<String>> loader) {
        if (null == listView || isActivityGone()) {
            return;
        }
        listView.setAdapter(null);
    }

    /**
     * Holds the single text view of a row, looked up once per created view.
     */
    static final class ItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView nameView;

        public ItemViewHolder(View itemView) {
            super(itemView);
            nameView = (TextView) itemView.findViewById(R.id.itemName);
        }
    }

    final class ItemsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Keeps the list reference passed in; getItemCount and onBindViewHolder both allow it to
         * be null.
         */
        private final ArrayList<String> items;

        private ItemsAdapter(ArrayList<String> data) {
            items = data;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the hosting activity's inflater, so the dialog must still be attached while
            // rows are created.
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemView = inflater.inflate(R.layout.share_items_detail_items, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            String name = null;
            // Positions outside the list, or null entries, leave the holder untouched.
            if (position >= 0 && items != null && position < items.size()) {
                name = items.get(position);
            }
            if (name == null) {
                return;
            }
            ItemViewHolder h = (ItemViewHolder) holder;
            h.nameView.setText(name);
        }

        @Override
        public final int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }
}
