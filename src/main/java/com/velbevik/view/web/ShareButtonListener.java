package com.velbevik.view.web;

import android.view.View;

/**
 * Shares the dialog's current url as plain text.
 */
final class ShareButtonListener implements View.OnClickListener
{
	private final BaseWebViewDialog dialog;

	public ShareButtonListener(BaseWebViewDialog dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		this.dialog.shareUrl();
	}
}
