/*
 * Click handler for one travel safety filter row. It restyles every row in the shared container so
 * that only rows whose ScoreFilter id equals the clicked item's id are drawn as selected, and then
 * reports that id to the MapEventListener.
 */
package com.velbevik.view.fragment.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.velbevik.dao.entity2.ScoreFilter;
import com.velbevik.poi.ScoreFilters;
import com.tahiti.R;

final class TravelSafetyFilterClickListener implements View.OnClickListener {
    private final ViewGroup container;
    private final ScoreFilter item;
    private final MapEventListener listener;

    public TravelSafetyFilterClickListener(ViewGroup container, ScoreFilter item, MapEventListener listener) {
        this.container = container;
        this.item = item;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {

        // deselect all but selected
        ViewGroup container = this.container;
        ScoreFilter item = this.item;
        int childCount = container.getChildCount();
        final Context context = container.getContext();

        // Each child must hold a parentCardView tagged with its ScoreFilter, as
        // populateSafetyFilters sets up; every row sharing the clicked id is marked selected.
        for (int i = 0; i < childCount; i++) {
            final View view = container.getChildAt(i);
            final CardView cardView = view.findViewById(R.id.parentCardView);
            final ScoreFilter model = (ScoreFilter) cardView.getTag();
            boolean selected = item.id == model.id;
            TextView contentTV = view.findViewById(R.id.contentTV);
            String name = ScoreFilters.getScoreFilterName(model.id, context);

            TravelSafetyFilterViews.bindSafetyFilterRow(model, selected, name, contentTV, cardView, context);
        }
        // The listener is told only after all rows are restyled, and it gets the id even when that
        // row was already selected.
        listener.onIndexChanged(item.id);
    }
}
