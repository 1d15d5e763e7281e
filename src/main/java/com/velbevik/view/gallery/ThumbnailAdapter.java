/*
 * RecyclerView adapter that shows one thumbnail for each ImageArgs in the list. Each holder is
 * inflated from image_thumb_layout and given the shared click listener. Binding stores the
 * position in the holder, which later clicks report, and loads the image by name and url, using
 * the graphics directory as cache.
 */
package com.velbevik.view.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.helpers.StoragePaths;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.ImageFragment;
import com.tahiti.R;

import java.util.ArrayList;

public final class ThumbnailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The adapter reads this list directly, so any change to it must be followed by a RecyclerView
     * notify call before the list is shown again.
     */
    public final ArrayList<ImageFragment.ImageArgs> items;
    private final ItemClickListener listener;

    public ThumbnailAdapter(final ArrayList<ImageFragment.ImageArgs> items, ItemClickListener listener) {
        this.listener = listener;
        this.items = items;
    }

    @Override
    public final int getItemCount() {
        return items.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {    // Create a new thumbnailView
        return new ThumbnailViewHolder(
                LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.image_thumb_layout, parent, false),
                listener);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final ThumbnailViewHolder viewHolder = (ThumbnailViewHolder) holder;
        final ImageFragment.ImageArgs item = items.get(position);
        final Context context = viewHolder.itemView.getContext();
        // Clicks report this stored value, so it is only as current as the last bind.
        viewHolder.position = position;

        ImageLoader.loadWithCacheDir(item.pictureName, item.url, viewHolder.thumbnailView, StoragePaths.getInstance(context).getGraphicsDir());
    }
}
