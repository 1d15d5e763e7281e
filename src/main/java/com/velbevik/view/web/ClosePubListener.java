/*
 * Forwards every click on the view it is attached to, whichever view that is, to the owning
 * dialog's onClose method.
 */
package com.velbevik.view.web;

import android.view.View;

final class ClosePubListener implements View.OnClickListener
{
	/** Dialog notified on click. */
	private final BaseWebViewDialog owner;
	
	public ClosePubListener(BaseWebViewDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(View v)
	{
		this.owner.onClose();
	}
}
