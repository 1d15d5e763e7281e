/*
 * Card holder for the last-update row. The constructor finds the icon and timestamp text views,
 * clears the icon's background colour, gives it the ancillaries font and makes the whole card
 * clickable through an ActionClickListener that wraps the reload listener. bindRow runs the base
 * card binding first, then fills the icon text, the icon colour and the last-update text from the
 * GuideItem.
 */
package com.velbevik.view.guide.adapter2;

import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.Typefaces;
import com.velbevik.view.guide.adapter.OnReloadListener;
import com.velbevik.view.guide.model.GuideItem;
import com.tahiti.R;

public final class LastUpdateHolder extends BaseCardHolder {
    private final TextView iconView;
    private final TextView lastUpdateView;
    public LastUpdateHolder(View view, OnReloadListener listener) {
        super(view);
        this.lastUpdateView = view.findViewById(R.id.lastUpdateTV);
        this.iconView = view.findViewById(R.id.guideRowIconTV);
        this.iconView.setBackgroundColor(0);
        this.iconView.setTypeface(Typefaces.getAncillariesFont(view.getContext()));
        view.setOnClickListener(new ActionClickListener(listener));
    }

    @Override
    public final void bindRow(GuideItem item) {
        super.bindRow(item);
        this.iconView.setText(item.iconText);
        this.iconView.setTextColor(item.textColor);
        this.lastUpdateView.setText(item.lastUpdate);
    }
}
