/*
 * Shows a horizontal list of popular points of interest inside a guide row, followed by one extra
 * "more" tile. The holder serves as loader callbacks. The loader queries the popular POIs on a
 * background thread, and each finished load installs a fresh MoreListAdapter over the new cursor.
 * A reset removes the adapter. The adapter adds one position past the cursor rows for the "more"
 * tile. ItemHolder binds each cursor row's picture, name and price, and keeps the subject and row
 * ids for GeofenceChangeClickListener. The PriceHelper is shared by every item holder and is
 * created by the first background load.
 */
package com.velbevik.view.guide.adapter2;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Poi;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.component.ImageLoadCallback;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.component.ImageViewWithCallBack;
import com.velbevik.view.component.list.CursorRecyclerAdapter;
import com.velbevik.view.fragment.browse.ItemBinder;
import com.velbevik.view.fragment.pricing.PriceHelper;
import com.velbevik.view.guide.adapter.OnGeofenceChangeListener;
import com.velbevik.view.task.CursorLoader;
import com.tahiti.R;

public final class MoreListHolder extends RecyclerView.ViewHolder implements LoaderManager.LoaderCallbacks<Cursor> {
    private RecyclerView listView;
    final OnGeofenceChangeListener listener;
    public boolean autoLoad = true;
    /**
     * Created lazily inside loadCursor on the loader thread and handed to each ItemHolder when
     * that holder is created, so items can only use the instance that existed at that moment.
     */
    PriceHelper cache;
    public MoreListHolder(View view, OnGeofenceChangeListener listener) {
        super(view);
        this.listener = listener;
        listView = view.findViewById(R.id.moreListView);
        listView.setHasFixedSize(true);
        listView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Six units converted with the display metrics; this is the gap placed after each item.
        final int padding = (int) CommonUtils.toPixels(6, view.getResources().getDisplayMetrics());
        // Every item gets only a right offset of the computed padding. The -1 index appends this
        // decoration after any already attached.
        listView.addItemDecoration(new RecyclerView.ItemDecoration(){
            @Override
            public final void getItemOffsets(Rect rect, View view, RecyclerView parent, RecyclerView.State state) {
                rect.bottom = 0;
                rect.left = 0;
                rect.right = padding;
                rect.left = 0;
            }
        }, -1);
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new CursorLoader(this.itemView.getContext()) {

            @Override
            public final Cursor loadInBackground() {
                return loadCursor();
            }

            // Any failure while building the helper or running the query is logged and turned into
            // a null cursor, which onLoadFinished still wraps in a new adapter.
            private Cursor loadCursor() {
                try {
                    if (cache == null) {
                        cache = new PriceHelper(getContext());
                    }
                    return CommonUtils.prepareCursor(Poi.queryPopularPois(SuggestionDao.getInstance(getContext())));
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

        };
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        Cursor cursor = data;
        RecyclerView recyclerView = this.listView;
        if (recyclerView != null) {
            recyclerView.setAdapter(new MoreListAdapter(cursor));
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        RecyclerView recyclerView = this.listView;
        if (recyclerView == null) {
            return;
        } else {
            recyclerView.setAdapter(null);
        }
    }

    /**
     * Cursor adapter with one extra trailing position reserved for the "more" tile.
     */
    final class MoreListAdapter extends CursorRecyclerAdapter {
        // Outer holder, reached from the "more" row's click listener.
        final MoreListHolder holder = MoreListHolder.this;

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 10 is the "more" tile. It gets a plain anonymous holder and its own click
            // listener, and every other type becomes an ItemHolder sharing the outer PriceHelper.
            if (viewType == 10) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.guide_tour_and_activities_more_item_row, parent, false);
                view.setOnClickListener(new MoreClickListener(this));
                return new RecyclerView.ViewHolder(view) {};
            }
            return new ItemHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.guide_tour_and_activities_row, parent, false), MoreListHolder.this.cache);
        }


        @Override
        final public int getItemViewType(int position) {
            // The last position always belongs to the tile. For example, with a 5-row cursor the
            // count is 6, position 5 returns 10, and positions 0–4 use the base type.
            if (position == this.getItemCount() - 1) {
                return 10;
            }
            return super.getItemViewType(position);
        }

        @Override
        final public int getItemCount() {
            // The +1 is the "more" tile, so the count is 1 even when the cursor is empty.
            return super.getItemCount() + 1;
        }

        @Override
        final public void bindCursorToHolder(RecyclerView.ViewHolder holder, Cursor cursor, int position) {
            // The tile has no cursor row and no ItemHolder, so returning early avoids the cast
            // below.
            if (getItemViewType(position) == 10) {
                return;
            }
            ((ItemHolder) holder).bind(cursor);
        }

        private MoreListAdapter(Cursor cursor) {
            super(cursor);
        }

        /**
         * Row holder that keeps the ids from its latest bind, because holders are reused for other
         * rows.
         */
        final class ItemHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            // Owning adapter, reached from the item click listener.
            final MoreListAdapter adapter = MoreListAdapter.this;
            public int subjectId;
            public int rowId;
            public final TextView titleView;
            public ImageViewWithCallBack photoView;
            public final TextView priceView;
            protected final PriceHelper cache;

            public ItemHolder(View v, PriceHelper cache) {
                super(v);
                this.titleView = v.findViewById(R.id.titleNameTV);
                this.photoView = v.findViewById(R.id.photoIV);
                this.priceView = v.findViewById(R.id.priceRangeTV);
                this.cache = cache;
                this.photoView.setImageCallBack(new ImageLoadCallback() {
                    @Override
                    public final boolean onLoadFailure() {
                        photoView.setVisibility(View.VISIBLE);
                        photoView.setImageBitmap(CommonUtils.loadBitmapDrawable(photoView
                                .getResources(), R.drawable.default_destination_bkg));
                        return false;
                    }

                    @Override
                    public final void onLoadSuccess() {
                    }
                });
                // Row taps go through GeofenceChangeClickListener, which reads the ids stored by the latest
                // bind.
                v.setOnClickListener(new GeofenceChangeClickListener(this));
            }

            @Override
            public final void onClick(View view) {
            }

            /**
             * Loads the picture by its stored name and id column, sets the title, and records the
             * subject and row ids that the click listener reads later. The price text comes from
             * ItemBinder with the shared PriceHelper.
             */
            public final void bind(Cursor cursor) {
                ImageLoader.load(this.photoView, DatabaseAccess.getString(cursor, "ZA_ZPICTURE"), DatabaseAccess
                        .getIntColumn(cursor, "ZA_ZPICTURE_IDMTRIP"));
                this.titleView.setText(DatabaseAccess.getString(cursor, "ZA_ZNAME"));
                this.subjectId = DatabaseAccess.getIntColumn(cursor, "ZSUBJECT_ZIDMTRIP");
                this.rowId = DatabaseAccess.getIntColumn(cursor, "_id");
                ItemBinder.bindPrice(this.cache, cursor, this.priceView);
            }

        }


    }
}
