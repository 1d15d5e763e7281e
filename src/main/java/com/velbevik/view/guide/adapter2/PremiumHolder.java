/*
 * Fixed premium-guide card: the constructor sets the title from R.string.Premium_Guide and a white
 * glyph in the ancillaries font, and makes a tap on the row call onDismiss. There is no bindRow
 * override, so binding only adjusts the card margin.
 */
package com.velbevik.view.guide.adapter2;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.Typefaces;
import com.velbevik.view.guide.adapter.OnDismissListener;
import com.tahiti.R;

public final class PremiumHolder extends BaseCardHolder {

	public PremiumHolder(View parentView, OnDismissListener onDismissListener) {
		super(parentView);
		TextView titleView = (TextView) parentView.findViewById(R.id.guideRowTitleTV);
		TextView iconView = (TextView) parentView.findViewById(R.id.guideRowIconTV);

		parentView.setOnClickListener(new PremiumClickListener(onDismissListener));

		Context context = parentView.getContext();
		titleView.setText(context.getString(R.string.Premium_Guide));

		iconView.setTypeface(Typefaces.getAncillariesFont(context));
		iconView.setTextColor(Color.WHITE);
		iconView.setBackgroundColor(Color.TRANSPARENT);
		iconView.setText("8");
	}
}
