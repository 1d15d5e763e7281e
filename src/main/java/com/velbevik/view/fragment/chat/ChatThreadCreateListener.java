/*
 * Carries the arguments of ChatThread.createChatThread across the asynchronous add of the thread
 * document. On completion it passes them, with the add task, to ChatThread.onThreadCreated, which
 * registers the thread under both users.
 */
package com.velbevik.view.fragment.chat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.FirebaseFirestore;

final class ChatThreadCreateListener implements OnCompleteListener
{
	private final FirebaseFirestore db;
	private final String currentUserId;
	private final ChatThread thread;
	/**
	 * Passed on as the currentContactId of onThreadCreated.
	 */
	private final String otherUserId;
	private final OnCompleteListener tg;

	public ChatThreadCreateListener(
			final FirebaseFirestore db,
			final String currentUserId,
			final ChatThread thread,
			final String otherUserId,
			final OnCompleteListener tg)
	{
		this.db = db;
		this.currentUserId = currentUserId;
		this.thread = thread;
		this.otherUserId = otherUserId;
		this.tg = tg;
	}
	
	@Override
	public final void onComplete(final Task t)
	{
		ChatThread.onThreadCreated(
				this.db,
				this.currentUserId,
				this.thread,
				this.otherUserId,
				this.tg,
				t);
	}
}
