/*
 * Bridges the commit of the users' thread entries back to the caller. When the commit finishes, it
 * hands the caller's listener and the stored add task to ChatThread.completeWithTask.
 */
package com.velbevik.view.fragment.chat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;

final class ChatThreadBatchListener
		implements OnCompleteListener
{
	private final OnCompleteListener tg;
	private final Task<DocumentReference> t;
	
	public ChatThreadBatchListener(
			OnCompleteListener tg,
			Task<DocumentReference> t)
	{
		this.tg = tg;
		this.t = t;
	}
	
	@Override
	public final void onComplete(Task t2)
	{
		ChatThread.completeWithTask(this.tg, this.t, t2);
	}
}
