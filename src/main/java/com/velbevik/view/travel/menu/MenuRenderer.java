package com.velbevik.view.travel.menu;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.velbevik.deeplink.DeepLink;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.Typefaces;
import com.tahiti.R;

import java.util.ArrayList;

public class MenuRenderer {
    /**
     * Fills parent with up to voyage_menu_item_count rows and hides it when there are no items.
     */
    public static void populate(final ArrayList<DeepLink> items, final VoyageItemsAdapter.OnVisitSelectedListener listener, final ViewGroup parent) {
        // Valid parent?
        if (parent == null) {
            return;
        }

        // Display it
        // Null or empty items hide the menu entirely.
        final boolean isVisible = (items != null) && (!items.isEmpty());
        if (!isVisible) {
            // Hide the menu
            parent.setVisibility(View.GONE);
            return;
        } else {
            // Calculate the number of items to display
            final int size = items.size();
            final int max = parent.getResources().getInteger(R.integer.voyage_menu_item_count);
            // For example, 7 items and a max of 5 give 5 rows: 4 links, then "More" as the fifth.
            final int itemCount = Math.min(size, max);

            // Get the desired language
            final Context context = parent.getContext();
            final String locale = AppSettings.getInstance(context).locale.getLanguage();

            // Get the fonts
            final Typeface font = Typefaces.getAncillariesFont(context);
            final Typeface mtripFont = Typefaces.getMtripFont(context);

            // Common
            final LayoutInflater inflater = LayoutInflater.from(context);

            // Render and recycle the menu item
            final MenuItemClickListener listener1 = new MenuItemClickListener(listener, itemCount, items);

            // Prepare the colors
            final ColorStateList activeColor = ContextCompat.getColorStateList(context, R.drawable._txt_icon_main_color);
            final ColorStateList inactiveColor = ContextCompat.getColorStateList(context, R.drawable._txt_icon_dark_gray_color);

            // Populate the rows; the last one becomes "More" when there are too many items
            int maxHeight = 20;
            for (int i = 0; i < itemCount && inflater != null; i++) {
                // Existing children are reused across calls. Every row gets the current click
                // listener attached.
                View row = parent.getChildAt(i);
                if (row == null) {
                    row = inflater.inflate(R.layout.voyage_menu_item_layout, parent, false);
                    parent.addView(row);
                }
                row.setOnClickListener(listener1);

                // Get the view we need to change
                final TextView textView = row.findViewById(R.id.itemText1);
                // The last slot becomes "More" only when items overflow. Exactly max items all
                // show as links.
                if ((i == itemCount - 1) && (size > max)) {
                    // This is the last item, and there are more items than the menu can show
                    textView.setText(parent.getContext().getString(R.string.More));

                    final TextView moreIconView = row.findViewById(R.id.itemIcon1);
                    moreIconView.setTypeface(mtripFont);
                    moreIconView.setText("I");
                    // The Integer tag is what MenuItemClickListener checks to detect the "More"
                    // row.
                    row.setTag(R.string.More);

                    // This seems to work for precalculating the height on the screen without having to actually render it
                    textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    // maxHeight only grows from 20, so each row is at least as tall as the tallest
                    // label measured before it.
                    maxHeight = Math.max(maxHeight, textView.getMeasuredHeight());
                    textView.getLayoutParams().height = maxHeight;
                    // The "More" row ends the loop, so items from this index on are reached only
                    // through onMoreSelected.
                    break;
                }
                // maintain the data
                final DeepLink data = items.get(i);
                row.setTag(data);

                // Assign the label
                final String buttonText = data.getTranslation(locale);
                textView.setText(buttonText);
                // Calculate and set the minimum height
                // This seems to work for precalculating the height on the screen without having to actually render it
                textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                maxHeight = Math.max(maxHeight, textView.getMeasuredHeight());
                textView.getLayoutParams().height = maxHeight;

                // Assign the icon
                final TextView iconView = row.findViewById(R.id.itemIcon1);
                iconView.setTypeface(font);
                iconView.setText(data.symbol);
                // isBookNewTrip() picks the main color. Every other link uses dark grey.
                final boolean isActive = data.isBookNewTrip();
                iconView.setTextColor(isActive ? activeColor : inactiveColor);
                textView.setTextColor(isActive ? activeColor : inactiveColor);
            }
            // Drop rows left over from an earlier, longer list
            if (parent.getChildCount() > itemCount) {
                parent.removeViews(itemCount, parent.getChildCount() - itemCount);
            }
        }
        parent.setVisibility(View.VISIBLE);
    }
}
