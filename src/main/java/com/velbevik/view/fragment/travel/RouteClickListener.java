package com.velbevik.view.fragment.travel;

import android.content.Context;
import android.view.View;

import org.a.c_2;

/**
 * Holds its arguments and hands them to PrivateFlightDialogFragment.openRoute on each click.
 */
final class RouteClickListener implements View.OnClickListener {
    private final PrivateFlightDialogFragment fragment;
    private final c_2 json;
    private final String title;
    private final Context context;

    public RouteClickListener(PrivateFlightDialogFragment fragment, c_2 json, String title, Context context) {
        this.fragment = fragment;
        this.json = json;
        this.title = title;
        this.context = context;
    }

    @Override
    public final void onClick(View view) {
        PrivateFlightDialogFragment.openRoute(fragment, json, title, context);
    }
}
