/*
 * A LinearLayout whose children come from airline_field_view_layout, inflated and attached to
 * itself when the view is built from XML.
 */
package com.velbevik.view.fragment.flight.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.tahiti.R;

public class AirlineFieldView extends LinearLayout {

    public AirlineFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.airline_field_view_layout, this, true);
    }
}
