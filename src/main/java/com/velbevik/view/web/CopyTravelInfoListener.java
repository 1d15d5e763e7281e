package com.velbevik.view.web;

import android.os.Bundle;
import android.view.View;

/**
 * Shows the travel information of the transport named in the dialog's arguments.
 */
final class CopyTravelInfoListener implements View.OnClickListener
{
	private final BaseWebViewDialog dialog;
	private final Bundle arguments;

	public CopyTravelInfoListener(BaseWebViewDialog dialog, Bundle arguments)
	{
		this.dialog = dialog;
		this.arguments = arguments;
	}

	@Override
	public final void onClick(View v)
	{
		this.dialog.showCopyTravelInfo(this.arguments);
	}
}
