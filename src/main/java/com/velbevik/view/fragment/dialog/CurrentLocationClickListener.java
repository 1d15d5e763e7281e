/*
 * Forwards a click on the enabled current-location button to the starting-point dialog's
 * current-location request, then returns false.
 */
package com.velbevik.view.fragment.dialog;

import com.velbevik.view.component.OnClickWhenDisableButton;

final class CurrentLocationClickListener implements OnClickWhenDisableButton.OnClickWhenEnabledListener {

	private final StartingPointDialog dialog;

	public CurrentLocationClickListener(StartingPointDialog dialog) {
		this.dialog = dialog;
	}


	@Override
	public final boolean onClickWhenEnabled() {
		dialog.requestCurrentLocation();
		return false;
	}

}
