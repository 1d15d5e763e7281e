/*
 * Completion callback that keeps the dialog, Firestore instance and message document it was
 * created with. When the task finishes, successfully or not, it hands all three plus the task to
 * ChatConversationDialog.onMessageSent.
 */
package com.velbevik.view.fragment.chat.thread;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;
import com.velbevik.view.fragment.chat.MessageDocument;

final class CompleteWithThreadListener implements OnCompleteListener
{
	private final ChatConversationDialog owner;
	private final FirebaseFirestore db;
	private final MessageDocument tm;
	
	public CompleteWithThreadListener(
			final ChatConversationDialog owner,
			final FirebaseFirestore db,
			final MessageDocument tm)
	{
		this.owner = owner;
		this.db = db;
		this.tm = tm;
	}
	
	@Override
	public final void onComplete(final Task t)
	{
		ChatConversationDialog.onMessageSent(this.owner, this.db, this.tm, t);
	}
}
