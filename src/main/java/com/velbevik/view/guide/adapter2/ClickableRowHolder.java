/*
 * Base row whose tap reports item.groupIndex to an OnSelectListener instead of a removal.
 */
package com.velbevik.view.guide.adapter2;

import android.graphics.Color;
import android.view.View;

import com.velbevik.tools.Typefaces;
import com.velbevik.view.guide.adapter.OnSelectListener;
import com.velbevik.view.guide.model.GuideItem;

public final class ClickableRowHolder extends BaseRowHolder {
	int rowKey;

	public ClickableRowHolder(View parentView, final OnSelectListener onSelectListener) {
		// Passing null skips the base class's removal handler, so the RowClickListener set below
		// is the only one. The icon font is then swapped for the ancillaries font.
		super(parentView, null);

		iconView.setTypeface(Typefaces.getAncillariesFont(itemView.getContext()));
		iconView.setBackgroundColor(Color.TRANSPARENT);

		parentView.setOnClickListener(new RowClickListener(this, onSelectListener));
	}

	@Override
	public void bindRow(GuideItem item) {
		super.bindRow(item);
		rowKey = item.groupIndex;
	}
}
