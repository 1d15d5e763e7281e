/*
 * Click handler that dismisses the ChatConversationDialog it holds, regardless of which view
 * raised the click.
 */
package com.velbevik.view.fragment.chat.thread;

import android.view.View;

final class DismissClickListener implements View.OnClickListener
{
	private final ChatConversationDialog owner;

	public DismissClickListener(final ChatConversationDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onClick(final View v)
	{
		this.owner.dismiss();
	}
}
