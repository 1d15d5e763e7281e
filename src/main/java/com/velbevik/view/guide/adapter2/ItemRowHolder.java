/*
 * Card row drawn with the ancillaries icon font. Its bindRow shows the item's icon text, colour
 * and title and keeps item.index as itemType for ItemClickListener to report on tap.
 */
package com.velbevik.view.guide.adapter2;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.Typefaces;
import com.velbevik.view.guide.adapter.OnDeleteListener;
import com.velbevik.view.guide.model.GuideItem;
import com.tahiti.R;

public final class ItemRowHolder extends BaseCardHolder {
	private final TextView titleView;
	private final TextView iconView;

	int itemType;

	public ItemRowHolder(View parentView, final OnDeleteListener onDeleteListener) {
		super(parentView);

		titleView = (TextView) parentView.findViewById(R.id.guideRowTitleTV);
		iconView = (TextView) parentView.findViewById(R.id.guideRowIconTV);

		iconView.setTypeface(Typefaces.getAncillariesFont(parentView.getContext()));
		iconView.setBackgroundColor(Color.TRANSPARENT);

		// Without a delete listener this constructor leaves the row with no click handler.
		if (onDeleteListener != null) {
			parentView.setOnClickListener(new ItemClickListener(this, onDeleteListener));
		}
	}

	@Override
	public void bindRow(final GuideItem item) {
		super.bindRow(item);
		// Set after super.bindRow has adjusted the card margin. The value is read only at click
		// time, so it matches the item bound last.
		this.itemType = item.index;

		iconView.setText(item.iconText);
		iconView.setTextColor(item.textColor);
		titleView.setText(item.lastUpdate);
	}


}
