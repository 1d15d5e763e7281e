package com.velbevik.view.web;

import android.view.View;

/**
 * The top bar's back button: same as the device back key, it steps back through the web history
 * or closes the dialog.
 */
final class BackButtonListener implements View.OnClickListener
{
	private final BaseWebViewDialog dialog;

	public BackButtonListener(BaseWebViewDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		this.dialog.handleBack();
	}
}
