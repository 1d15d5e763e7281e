/*
 * Selects the white trip date layout and marks the fragment expandable, keeping the rest of
 * TripDateFragment's behavior.
 */
package com.velbevik.view.component.calendar;

import com.tahiti.R;

public class TripDateFragmentWhite extends TripDateFragment
{
	@Override
	protected final int getLayoutId(){
		return R.layout.trip_date_fragment_white;
	}

	@Override
	protected final boolean isExpandable(){
		return true;
	}
}
