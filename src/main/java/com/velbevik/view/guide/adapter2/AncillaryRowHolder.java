/*
 * Card row for guide items whose icon font and colour depend on the item's category and order
 * value. bindRow fills the icon and title and stores both values in package-visible fields,
 * refreshed on every bind, beside the click handler built in the constructor.
 */
package com.velbevik.view.guide.adapter2;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.velbevik.tools.Typefaces;
import com.velbevik.view.guide.adapter.GuideListener;
import com.velbevik.view.guide.model.GuideItem;
import com.tahiti.R;

public final class AncillaryRowHolder extends BaseCardHolder {
    private final TextView titleView;
    private final TextView iconView;

    String category;
    int priceLevel;

    public AncillaryRowHolder(View parentView, final GuideListener listener) {
        super(parentView);

        titleView = (TextView) parentView.findViewById(R.id.guideRowTitleTV);
        iconView = (TextView) parentView.findViewById(R.id.guideRowIconTV);


        iconView.setBackgroundColor(Color.TRANSPARENT);

        parentView.setOnClickListener(new ItemClickHandler(this, listener));
    }

    @Override
    public void bindRow(GuideItem item) {
        super.bindRow(item);
        category = item.description;
        priceLevel = item.displayOrder;

        iconView.setText(item.iconText);

        // The matches ignore case, and equalsIgnoreCase returns false for a null argument, so a
        // null category fails every test and gets the subjects font.
        if ("ancillary".equalsIgnoreCase(category)
                || "ancillary_article_list".equalsIgnoreCase(category)
                || "ancillary_article".equalsIgnoreCase(category)
                || "ancillary_article_category".equalsIgnoreCase(category)) {
            iconView.setTypeface(Typefaces.getAncillariesFont(itemView.getContext()));
        } else {
            iconView.setTypeface(Typefaces.getMtripSubjectsFont(itemView.getContext()));
        }

        // Example: category "hotel" with displayOrder 950000 passes the 900_000 threshold and uses
        // textColor. The same category with 12 uses item.flag instead.
        if ("ancillary".equalsIgnoreCase(category) || priceLevel >= 900_000) {
            iconView.setTextColor(item.textColor);
        } else {
            iconView.setTextColor(item.flag);
        }

        titleView.setText(item.lastUpdate);
    }
}
