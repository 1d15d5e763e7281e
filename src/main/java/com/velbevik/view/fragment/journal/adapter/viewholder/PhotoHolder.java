/*
 * Binds photo entries, loading the photo through ImageLoader from a URL that
 * JournalEntryListFragment.buildPictureUrl builds from tripId and the file name. An optional note
 * text shows below the photo. The delete and share buttons call back with the holder's bound
 * localId and imageName, and row clicks open the edit dialog.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.journal.list.JournalEntryListFragment;
import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.tahiti.R;

public final class PhotoHolder extends ShareHolder {
    private final View deleteButton;
    public String imageName;
    private final ImageView photoView;
    private final TextView noteView;
    private final int tripId;

    public PhotoHolder(View view, RowActionListener rowActionListener) {
        super(view);
        // tripId is read once per holder from the callbacks' getUserId and is reused for every URL
        // this holder builds.
        this.tripId = rowActionListener.getUserId();
        view.setOnClickListener(new PhotoOpenListener(this, rowActionListener));
        this.photoView = view.findViewById(R.id.photoIV);
        Context context = view.getContext();
        // The photo is capped at a third of the screen height, e.g. 640 for a height of 1920, and
        // at the screen width.
        this.photoView.setMaxHeight(AppSettings.getInstance(context).screenHeight / 3);
        this.photoView.setMaxWidth(AppSettings.getInstance(context).screenWidth);
        this.noteView = view.findViewById(R.id.noteTV);
        this.deleteButton = view.findViewById(R.id.deleteBtn);
        this.deleteButton.setOnClickListener(new PhotoDeleteListener(this, rowActionListener));
        this.shareButton.setOnClickListener(new PhotoShareListener(this, rowActionListener));
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.ShareHolder
    protected final boolean canShare() {
        return true;
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.ShareHolder, com.velbevik.view.fragment.journal.adapter.viewholder.DateHolder, com.velbevik.view.fragment.journal.adapter.viewholder.CreatorHolder, com.velbevik.view.fragment.journal.adapter.viewholder.BaseHolder
    public final void bind(JournalEntry entry, boolean editMode) {
        super.bind(entry, editMode);
        // imageName is stored before loading so that the share listener passes the name of the
        // photo currently shown.
        this.imageName = entry.imageFileName;
        ImageLoader.loadCached(this.imageName, JournalEntryListFragment.buildPictureUrl(this.tripId, this.imageName), this.photoView);
        String name = entry.text;
        if (!TextUtils2.isBlank(name)) {
            this.noteView.setText(name);
            this.noteView.setVisibility(View.VISIBLE);
        } else {
            // Clearing the text as well as hiding it keeps a recycled holder from carrying the
            // previous row's note.
            this.noteView.setText("");
            this.noteView.setVisibility(View.GONE);
        }
        if (editMode && canEdit()) {
            this.deleteButton.setVisibility(View.VISIBLE);
            return;
        }
        this.deleteButton.setVisibility(View.GONE);
    }
}
