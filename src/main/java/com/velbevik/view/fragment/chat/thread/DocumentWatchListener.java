/*
 * Document snapshot listener that forwards each event, with its dialog and Firestore instance, to
 * ChatConversationDialog.onThreadChanged. The value is cast to DocumentSnapshot, and on an error
 * event it is null while the error is set.
 */
package com.velbevik.view.fragment.chat.thread;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;

final class DocumentWatchListener implements EventListener
{
	private final ChatConversationDialog owner;
	private final FirebaseFirestore db;

	public DocumentWatchListener(
			final ChatConversationDialog owner,
			final FirebaseFirestore db)
	{
		this.owner = owner;
		this.db = db;
	}

	@Override
	public final void onEvent(
			final Object value, final FirebaseFirestoreException error)
	{
		ChatConversationDialog.onThreadChanged(
				this.owner, this.db, (DocumentSnapshot)value, error);
	}
}
