/*
 * Copy-transport-info handler for BookingActivity that opens CopyInfoDialog for the TRANSPORT_ID
 * extra, -1 when absent, on the activity's fragment manager.
 */
package com.velbevik.view.web;

import android.view.View;

import com.velbevik.view.fragment.contact.CopyInfoDialog;

final class TransportInfoClickListener implements View.OnClickListener
{
	private final BookingActivity host;

	public TransportInfoClickListener(final BookingActivity host)
	{
		super();
		this.host = host;
	}

	@Override
	public final void onClick(final View v) {
		final int transportInfoId = host.getIntent().getIntExtra("TRANSPORT_ID", -1);
		CopyInfoDialog.showForTransport(transportInfoId, host.getSupportFragmentManager());
	}

}
