package com.velbevik.view.fragment.expense;

import android.view.View;

import com.velbevik.ActivityNavigator;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;

/**
 * Manages the logic related to the click on the thumbnail/ add a picture button
 */
final class AddPictureClickListener implements View.OnClickListener {

	/**
	 * The view fragment
	 */
	private final ExpenseEditFragment fragment;

	/**
	 * Constructor with field setting
	 * 
	 * @param fragment the view fragment
	 */
	public AddPictureClickListener(ExpenseEditFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		// The parent fragment must be a LocationAwareDialog. Hosted elsewhere, the cast throws
		// ClassCastException on click.
		ActivityNavigator.handleFragmentDownload((LocationAwareDialog) fragment.getParentFragment(), fragment.getContext());
	}
	
}
