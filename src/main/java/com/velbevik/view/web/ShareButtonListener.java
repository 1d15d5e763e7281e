package com.velbevik.view.web;

import android.view.View;

/**
 * Shares the dialog's current url as plain text.
 */
final class ShareButtonListener implements View.OnClickListener
{
	private final WebViewDialog2 dialog;

	public ShareButtonListener(WebViewDialog2 dialog)
	{
		this.dialog = dialog;
	}

	@Override
	public final void onClick(View v)
	{
		this.dialog.shareUrl();
	}
}
