/*
 * Generic icon-and-title card row. bindRow copies the item's icon text, colour and title and keeps
 * item.groupId as rowType, which RowPositionListener hands to the remove listener on tap.
 */
package com.velbevik.view.guide.adapter2;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.Typefaces;
import com.velbevik.view.guide.adapter.OnRemoveListener;
import com.velbevik.view.guide.model.GuideItem;
import com.tahiti.R;

public class BaseRowHolder extends BaseCardHolder {
	final TextView titleView;
	protected final TextView iconView;

	int rowType;

	public BaseRowHolder(final View parentView, final OnRemoveListener onRemoveListener) {
		super(parentView);
		titleView = (TextView) parentView.findViewById(R.id.guideRowTitleTV);
		iconView = (TextView) parentView.findViewById(R.id.guideRowIconTV);

		// Default icon font; subclasses replace it after this constructor runs.
		iconView.setTypeface(Typefaces.getMtripFont(itemView.getContext()));
		iconView.setBackgroundColor(Color.TRANSPARENT);

		// With a null listener this constructor installs no click handler, which
		// ClickableRowHolder relies on to install its own.
		if (onRemoveListener != null) {
			parentView.setOnClickListener(new RowPositionListener(this, onRemoveListener));
		}
	}

	@Override
	public void bindRow(final GuideItem item) {
		super.bindRow(item);

		rowType = item.groupId;

		iconView.setText(item.iconText);
		iconView.setTextColor(item.textColor);
		titleView.setText(item.lastUpdate);
	}
}
