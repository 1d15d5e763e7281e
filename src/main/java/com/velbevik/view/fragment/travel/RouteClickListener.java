/*
 * Captures a PrivateFlightDialogFragment, a flight JSON object, a title and a Context. On each
 * click it forwards the last three to that fragment's openManageFlight.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/**
 * Holds its arguments and hands them to PrivateFlightDialogFragment.openManageFlight on each click.
 */
final class RouteClickListener implements View.OnClickListener {
    private final PrivateFlightDialogFragment fragment;
    private final JSONObject json;
    private final String title;
    private final Context context;

    /**
     * The Context is stored here, so clicks use the context from construction time, not the
     * fragment's current one.
     */
    public RouteClickListener(PrivateFlightDialogFragment fragment, JSONObject json, String title, Context context) {
        this.fragment = fragment;
        this.json = json;
        this.title = title;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        fragment.openManageFlight(json, title, context);
    }
}
