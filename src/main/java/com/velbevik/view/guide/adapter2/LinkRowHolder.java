/*
 * Card row for links. bindRow shows the icon and title and keeps item.groupId as itemId and
 * item.description as target; LinkClickListener reads these, with the title text, when the row is
 * tapped.
 */
package com.velbevik.view.guide.adapter2;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.Typefaces;
import com.velbevik.view.guide.adapter.OnActionListener;
import com.velbevik.view.guide.model.GuideItem;
import com.tahiti.R;

public final class LinkRowHolder extends BaseCardHolder {
	final TextView titleView;
	private final TextView iconView;

	int itemId;
	String target;

	public LinkRowHolder(View parentView, final OnActionListener onActionListener) {
		super(parentView);

		titleView = (TextView) parentView.findViewById(R.id.guideRowTitleTV);
		iconView = (TextView) parentView.findViewById(R.id.guideRowIconTV);

		iconView.setTypeface(Typefaces.getAncillariesFont(itemView.getContext()));
		iconView.setBackgroundColor(Color.TRANSPARENT);

		// Attached even when the listener is null, since LinkClickListener then ignores taps.
		parentView.setOnClickListener(new LinkClickListener(this, onActionListener));
	}

	@Override
	public void bindRow(GuideItem item) {
		super.bindRow(item);
		target = item.description;
		itemId = item.groupId;
		iconView.setText(item.iconText);
		iconView.setTextColor(item.textColor);

		titleView.setText(item.lastUpdate);
	}



}
