/*
 * Completion callback that pairs a finished task with the dialog and message document captured at
 * construction. It passes them to ChatConversationDialog.onSenderProfileLoaded on success and
 * failure alike.
 */
package com.velbevik.view.fragment.chat.thread;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.view.fragment.chat.MessageDocument;

final class CompleteWithUserListener
		implements OnCompleteListener
{
	private final ChatConversationDialog owner;
	private final MessageDocument tm;
	
	public CompleteWithUserListener(
			final ChatConversationDialog owner,
			final MessageDocument tm)
	{
		this.owner = owner;
		this.tm = tm;
	}
	
	@Override
	public final void onComplete(Task t2)
	{
		ChatConversationDialog.onSenderProfileLoaded(
				this.owner, this.tm, t2);
	}
}
