/*
 * Task completion callback that forwards the finished task and its dialog to
 * ChatConversationDialog.onUserNamesLoaded, whether the task succeeded or failed.
 */
package com.velbevik.view.fragment.chat.thread;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class CompleteListener implements OnCompleteListener
{
	private final ChatConversationDialog owner;

	public CompleteListener(final ChatConversationDialog owner)
	{
		this.owner = owner;
	}	
	
	@Override
	public final void onComplete(final Task t)
	{
		ChatConversationDialog.onUserNamesLoaded(this.owner, t);
	}
}
