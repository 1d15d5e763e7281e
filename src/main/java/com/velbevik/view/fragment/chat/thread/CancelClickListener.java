/*
 * Click handler that calls ChatConversationDialog.sendMessage with the dialog it was built with.
 * The clicked view is ignored.
 */
package com.velbevik.view.fragment.chat.thread;

import android.view.View;

final class CancelClickListener
		implements View.OnClickListener
{
	private final ChatConversationDialog owner;

	public CancelClickListener(final ChatConversationDialog owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onClick(View v)
	{
		ChatConversationDialog.sendMessage(this.owner);
	}
}
