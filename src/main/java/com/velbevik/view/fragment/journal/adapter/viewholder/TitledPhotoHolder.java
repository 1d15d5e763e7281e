/*
 * Binds entries that pair a photo with a place header. The photo comes from the entry's own image
 * file if it has one; otherwise it comes from the place image when a positive image trip id is
 * given, and otherwise it stays hidden. The header shows the place name and subject icon when a
 * name is present. A row click opens the picture dialog with poiId and createdAt, and delete shows
 * only in edit mode for editable entries.
 */
package com.velbevik.view.fragment.journal.adapter.viewholder;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevik.cdn.ImageUrls;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.Typefaces;
import com.velbevik.view.component.IconTextView;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.journal.list.JournalEntryListFragment;
import com.velbevik.view.fragment.journal.list.adapter.RowActionListener;
import com.velbevik.view.fragment.journal.model.JournalEntry;
import com.tahiti.R;

public final class TitledPhotoHolder extends DateHolder {
    /**
     * createdAt is kept from the last bind for TitledPhotoOpenListener.
     */
    long createdAt;
    private final View deleteButton;
    private final ImageView photoView;
    private final IconTextView subjectIcon;
    private final ViewGroup headerLayout;
    private final TextView titleView;
    private final int tripId;

    public TitledPhotoHolder(View view, RowActionListener rowActionListener) {
        super(view);
        // tripId is taken once per holder from the callbacks' getUserId and is used to build URLs
        // for the entry's own image.
        this.tripId = rowActionListener.getUserId();
        view.setOnClickListener(new TitledPhotoOpenListener(this, rowActionListener));
        this.photoView = view.findViewById(R.id.photoIV);
        this.photoView.setMaxHeight(AppSettings.getInstance(view.getContext()).screenHeight / 3);
        this.photoView.setMaxWidth(AppSettings.getInstance(view.getContext()).screenWidth);
        this.subjectIcon = view.findViewById(R.id.iconSubjectIV);
        this.subjectIcon.setTypeface(Typefaces.getMtripSubjectsFont(view.getContext().getApplicationContext()));
        this.headerLayout = view.findViewById(R.id.headerLL);
        this.titleView = view.findViewById(R.id.titleTV);
        this.deleteButton = view.findViewById(R.id.deleteBtn);
        this.deleteButton.setOnClickListener(new TitledPhotoDeleteListener(this, rowActionListener));
    }

    @Override // com.velbevik.view.fragment.journal.adapter.viewholder.DateHolder, com.velbevik.view.fragment.journal.adapter.viewholder.CreatorHolder, com.velbevik.view.fragment.journal.adapter.viewholder.BaseHolder
    public final void bind(JournalEntry entry, boolean editMode) {
        super.bind(entry, editMode);
        this.createdAt = entry.createdAt;
        String imageFileName = entry.imageFileName;
        // Hiding first means any case that loads nothing leaves the photo hidden, e.g. a blank
        // imageFileName with poiImageFileName set and imageTripId 0.
        this.photoView.setVisibility(View.GONE);
        if (!TextUtils2.isBlank(imageFileName)) {
            this.photoView.setVisibility(View.VISIBLE);
            ImageLoader.loadCached(imageFileName, JournalEntryListFragment.buildPictureUrl(this.tripId, imageFileName), this.photoView);
        } else {
            String poiImage = entry.poiImageFileName;
            int imgTripId = entry.imageTripId;
            // The place image needs both a non-blank name and an imageTripId above zero, and
            // ImageUrls.imageUrl builds the URL from the two.
            if (!TextUtils2.isBlank(poiImage) && imgTripId > 0) {
                this.photoView.setVisibility(View.VISIBLE);
                ImageLoader.loadCached(poiImage, ImageUrls.imageUrl(imgTripId, poiImage), this.photoView);
            }
        }
        String name = entry.poiName;
        if (!TextUtils2.isBlank(name)) {
            this.titleView.setText(name);
            this.titleView.setVisibility(View.VISIBLE);
            this.headerLayout.setVisibility(View.VISIBLE);
            // The subject icon text is set only in this branch; when the name is blank the icon
            // keeps its old text but sits inside the hidden header.
            this.subjectIcon.setText(entry.smbName);
        } else {
            this.titleView.setVisibility(View.GONE);
            this.titleView.setText("");
            this.headerLayout.setVisibility(View.GONE);
        }
        if (editMode && canEdit()) {
            this.deleteButton.setVisibility(View.VISIBLE);
            return;
        }
        this.deleteButton.setVisibility(View.GONE);
    }
}
