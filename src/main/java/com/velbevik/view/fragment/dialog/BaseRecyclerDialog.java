/*
 * Shows a dialog whose list is filled by a background load. onViewCreated finds the RecyclerView
 * with id listView, styles it, then starts a loader whose AsyncTaskLoader calls the subclass's
 * loadData off the main thread. When the load finishes, the result goes to the subclass's
 * createAdapter and that adapter is set on the list; a loader reset clears it again. The
 * recyclerView field is shared by these callbacks and nulled in onDestroy, so each callback checks
 * it before use.
 */
package com.velbevik.view.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.tahiti.R;

import java.util.Random;

public abstract class BaseRecyclerDialog<ADAPTER extends RecyclerView.Adapter, DATA, RECYCLER_VIEW extends RecyclerView> extends DialogHelper implements LoaderManager.LoaderCallbacks<DATA> {

    /**
     * Picked at random for each instance so each dialog's loader has its own id in the loader
     * manager; the same id is used to init and to destroy it.
     */
    private final int loaderId = new Random().nextInt();

    public RECYCLER_VIEW recyclerView;

    protected int getColumnCount() {
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With a non-null container, this two-argument inflate attaches the layout to it and
        // returns the container rather than the layout's root.
        return inflater.inflate(getLayoutId(), container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RECYCLER_VIEW) view.findViewById(R.id.listView);
        setupRecyclerView();
        // Runs last so the list exists and is styled before any load result can arrive in
        // onLoadFinished.
        initLoader();
    }

    protected void setupRecyclerView() {
        UtilsRecyclerView.applyStyle(recyclerView, true, getColumnCount(), getContext());
    }

    public void initLoader() {
        getLoaderManager().initLoader(loaderId, null, this);
    }

    public final int getLoaderId() {
        return loaderId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLoaderManager().destroyLoader(loaderId);
        if (recyclerView != null) {
            recyclerView.clearOnScrollListeners();
            recyclerView = null;
        }
    }

    @Override
    public Loader<DATA> onCreateLoader(int id, Bundle args) {
        return new AsyncTaskLoader<DATA>(getActivity()) {

            @Override
            public final DATA loadInBackground() {
                return loadData();
            }

            @Override
            public final void onStartLoading() {
                super.onStartLoading();
                // Forces a fresh load on every start, so loadData runs again each time the loader
                // starts instead of reusing an earlier result.
                forceLoad();
            }

        };
    }

    @Override
    public void onLoadFinished(Loader<DATA> loader, DATA data) {
        if (isActivityGone()) return;
        if (recyclerView != null) {
            recyclerView.setAdapter(createAdapter(data));
        }
    }

    @Override
    public void onLoaderReset(Loader<DATA> loader) {
        if (isActivityGone()) return;
        if (recyclerView != null) {
            ((RecyclerView) recyclerView).setAdapter(null);
        }
    }

    public final void refreshAdapter() {
        if (recyclerView == null) return;
        if (isActivityGone()) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) return;
        (adapter).notifyDataSetChanged();
    }

    protected int getLayoutId() {
        return R.layout.recycler_view_dialog_center;
    }

    protected abstract ADAPTER createAdapter(DATA data);

    protected abstract DATA loadData();

}
