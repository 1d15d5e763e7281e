/*
 * Inflates a layout and makes the whole inflated root act as a back button, sending each click to
 * the host activity's onBackPressed.
 */
package com.velbevik.view.fragment.button;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

public class BackButtonFragment extends androidx.fragment.app.Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savecFInstance) {

        final View v = inflater.inflate(getLayoutId(),container, false);

        if (v != null) {
        	// The host activity is cast to BaseMtripActivity, so this fragment only works inside
        	// activities of that type.
        	v.setOnClickListener(new View.OnClickListener() {
        		@Override
        		public void onClick(View view) {
        			((BaseMtripActivity) getActivity()).onBackPressed();
        		}
        	});
        }
        return v;
    }

    /**
     * This is the layout hook read in onCreateView. Subclasses such as RoundedBackButtonFragment
     * override it to change the look and keep the same click behaviour.
     */
    protected int getLayoutId() {
		return R.layout.back_btn_layout;
	}
}
