/*
 * Holds the views of a description row: a text view, the tag and other-user flexbox layouts and a
 * content layout. They are looked up once so an adapter can fill them through the public fields.
 * The text view is set to show every line with no ellipsis, so long descriptions are not cut off.
 */
package com.velbevik.view.fragment.trip.itinerary;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.flexbox.FlexboxLayout;
import com.tahiti.R;

public final class DescriptionViewHolder extends RecyclerView.ViewHolder {
    public final TextView descriptionText;
    public final FlexboxLayout tagsLayout;
    public final View contentLayout;
    public final FlexboxLayout otherUsersLayout;

    public DescriptionViewHolder(View view) {
        super(view);
        descriptionText = view.findViewById(R.id.descriptionTV);
        descriptionText.setMaxLines(Integer.MAX_VALUE);
        descriptionText.setEllipsize(null);
        tagsLayout = view.findViewById(R.id.tagFL);
        contentLayout = view.findViewById(R.id.contentLayoutLL);
        otherUsersLayout = view.findViewById(R.id.otherUserFL);
    }
}
