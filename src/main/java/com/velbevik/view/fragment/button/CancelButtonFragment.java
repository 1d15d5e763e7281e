/*
 * Inflates the cancel button layout and attaches a CancelClickListener, which sends the click to
 * the host activity's back handling, so cancel behaves exactly like back.
 */
package com.velbevik.view.fragment.button;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tahiti.R;

public class CancelButtonFragment extends androidx.fragment.app.Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savecFInstance) {

        final View v = inflater.inflate(R.layout.cancel_btn_layout,container, false);

        if (v != null) {
        	v.setOnClickListener(new CancelClickListener(this));
        }
        return v;
    }
}
