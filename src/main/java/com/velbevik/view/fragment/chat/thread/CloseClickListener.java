/*
 * Click handler that dismisses the ThreadListDialog it was built with, whichever view was clicked.
 */
package com.velbevik.view.fragment.chat.thread;

import android.view.View;

final class CloseClickListener
		implements View.OnClickListener
{
	private final ThreadListDialog owner;
	
	public CloseClickListener(ThreadListDialog owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onClick(View view)
	{
		this.owner.dismiss();
	}
}
