/*
 * Share button handler for BookingActivity that turns the url_web_view_key extra into a link with
 * HtmlHelper.link and runs a ShareLocationTask for it through AsyncRunner.
 */
package com.velbevik.view.web;

import android.view.View;

import com.velbevik.background.AsyncRunner;
import com.velbevik.share.ShareLocationTask;

final class ShareClickListener implements View.OnClickListener {

	private final BookingActivity host;

	public ShareClickListener(final BookingActivity host)
	{
		super();
		this.host = host;
	}

	@Override
	public final void onClick(final View v) {
		final String link = HtmlHelper.link(host.getIntent().getStringExtra("url_web_view_key"), " ");
		AsyncRunner.runInBackground(new ShareLocationTask(link, host));
	}
}
