/*
 * Inflates the directions banner layout into a given parent and keeps its direction, instruction
 * and distance text views for subclasses.
 */
package com.velbevik.view.fragment.map;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tahiti.R;

/**
 * Directions banner
 */
public abstract class DirectionsBanner<DATA> {

    protected final TextView directionLabel;
    public final TextView instructionsText;
    protected final TextView distanceText;
    public final View bannerView;

    public DirectionsBanner(final ViewGroup parent) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Inflated unattached so the banner root is returned, then added to parent explicitly at
        // the end of the constructor.
        final View layout = inflater.inflate(R.layout.directions_banner, parent, false);
        directionLabel = (TextView) layout.findViewById(R.id.directionTV);
        instructionsText = (TextView) layout.findViewById(R.id.directionsInstructionsTV);
        distanceText = (TextView) layout.findViewById(R.id.distanceTV);
        bannerView = layout;
        parent.addView(bannerView);
    }

}
