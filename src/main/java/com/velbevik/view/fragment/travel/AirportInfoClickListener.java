/*
 * On click, shows the article held by the TravelSelection as an HTML page when one is set, and
 * otherwise opens the ground-transportation dialog for the airport in the JSON. Both screens go
 * into holder.outer's child fragment manager, which is looked up at click time rather than stored.
 */
package com.velbevik.view.fragment.travel;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.Article;
import com.velbevik.view.fragment.guide.GroundTransportationDialog;
import com.velbevik.view.fragment.travel.selection2.TravelSelection;

import org.json.JSONObject;

final class AirportInfoClickListener implements View.OnClickListener {
    private final AirportHolder holder;
    private final TravelSelection selection;
    private final JSONObject json;

    @Override
    public final void onClick(View view) {
        AirportHolder holder = this.holder;
        TravelSelection selection = this.selection;
        JSONObject json = this.json;

        // The choice depends only on whether selection.item is non-null when the click happens, so
        // changing the selection later changes what the same listener opens.
        if (selection.item != null) {
            Article article = selection.item;
            final String title = (article != null) ? article.title : "";
            // Newlines become <br/> so that the article's line breaks still show once the text is
            // rendered as HTML. html2 stays null when the article has no html.
            final String html2 = (article != null && article.html != null) ? article.html.replace("\n", "<br/>") : null;
            // The base URL points at the local graphics directory, so relative image paths inside
            // the article resolve to files on the device.
            final String baseUrl = "file://" + StoragePaths.getInstance(holder.outer.getContext()).getGraphicsDir();
            ActivityNavigator.showWebFragment(title, html2, baseUrl, -1, false, true, holder.outer.getChildFragmentManager());
        } else {
            // The dialog key is the iata code with "_airport" appended, so "LAX" becomes
            // "LAX_airport".
            GroundTransportationDialog.showGroundTransportation(json.optString("iata") + "_airport", holder.outer.getChildFragmentManager());
        }
    }

    public AirportInfoClickListener(AirportHolder holder, TravelSelection selection, JSONObject json) {
        this.holder = holder;
        this.selection = selection;
        this.json = json;
    }
}
