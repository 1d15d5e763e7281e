/*
 * Video rows reuse the image row's loading and presigned URL refresh, but they keep the share
 * button hidden and call openVideo from a row click instead of opening the edit dialog.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;

import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;
import com.velbevik.view.fragment.journal.model.JournalEntry;

public final class VideoHolder extends ImageHolder {
    public String videoFileName;

    public VideoHolder(View view, RowActionListener rowActionListener) {
        super(view, rowActionListener);
        // This replaces the ImageOpenListener set in ImageHolder's constructor, because a view
        // holds one click listener and the later call wins.
        view.setOnClickListener(new VideoClickListener(this, rowActionListener));
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.ImageHolder
    protected final boolean canShare() {
        return false;
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.ImageHolder
    protected final void onImageReset() {
        super.onImageReset();
        this.imageView.setImageBitmap(null);
        this.imageView.setVisibility(View.VISIBLE);
        this.imageView.setBackgroundColor(-1);
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.ImageHolder, com.velbevik.view.fragment.journal.adapter.viewholder.ShareHolder, com.velbevik.view.fragment.journal.adapter.viewholder.DateHolder, com.velbevik.view.fragment.journal.adapter.viewholder.CreatorHolder, com.velbevik.view.fragment.journal.adapter.viewholder.BaseHolder
    public final void bind(JournalEntry entry, boolean editMode) {
        super.bind(entry, editMode);
        this.videoFileName = entry.videoFileName;
    }
}
