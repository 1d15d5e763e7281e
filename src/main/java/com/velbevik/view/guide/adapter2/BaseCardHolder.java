/*
 * Base for card-style rows. It finds the card view, reads the corner radius and separator margin
 * from resources, and on each bind sets the card's top margin from the item state, so subclasses
 * must call super.bindRow to keep the spacing right.
 */
package com.velbevik.view.guide.adapter2;

import android.content.res.Resources;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.velbevik.view.guide.model.GuideItem;
import com.tahiti.R;

class BaseCardHolder extends RecyclerView.ViewHolder {
	private final int separatorMargin;
	private final View cardView;
	final float cornerRadius;

	public BaseCardHolder(final View parentView) {
		super(parentView);

		cardView = parentView.findViewById(R.id.parentCardView);

		final Resources res = parentView.getContext().getResources();
		cornerRadius = res.getDimension(R.dimen._corner_radius_card);
		// getDimension returns pixels as a float; the cast drops the fraction.
		separatorMargin = (int)res.getDimension(R.dimen.fake_sepator_margin);

		cardView.setBackgroundColor(Color.TRANSPARENT);
	}

	public void bindRow(final GuideItem item) {
		if (cardView == null) {
			return;
		}

		// States 2 and 3 put the card flush against the row above with a top margin of 0. Any
		// other state, for example 0, leaves a gap of separatorMargin pixels. The layout params
		// are edited in place.
		switch (item.state) {
			case 3:
				((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).topMargin = 0;
				break;
			case 2:
				((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).topMargin = 0;
				break;
			default:
				((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).topMargin = separatorMargin;
				break;
		}
	}
}
