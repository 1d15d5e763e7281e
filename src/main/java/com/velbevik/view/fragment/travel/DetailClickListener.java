/*
 * A click listener whose Context is captured at construction rather than read from a holder at
 * click time, so it keeps whichever context was current when it was built for as long as the
 * listener lives.
 */
package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;

/**
 * Holds the arguments given at construction and hands them to
 * PrivateFlightDialogFragment.openCheckIn on each click.
 */
final class DetailClickListener implements View.OnClickListener {
    private final PrivateFlightDialogFragment fragment;
    private final long id;
    private final JSONObject json;
    private final String title;
    private final Context context;

    /**
     * No argument is checked, so a null fragment fails only at the first click.
     */
    public DetailClickListener(PrivateFlightDialogFragment fragment, long id, JSONObject json, String title, Context context) {
        this.fragment = fragment;
        this.id = id;
        this.json = json;
        this.title = title;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        fragment.openCheckIn(id, json, title, context);
    }
}
