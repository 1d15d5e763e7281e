/*
 * Query listener that casts each event's value to QuerySnapshot and forwards it, with any error,
 * to ChatConversationDialog.onMessagesChanged for the dialog it holds. The snapshot is null on an
 * error event.
 */
package com.velbevik.view.fragment.chat.thread;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

final class QueryWatchListener implements EventListener
{
	private final ChatConversationDialog owner;

	public QueryWatchListener(final ChatConversationDialog owner)
	{
		this.owner = owner;
	}

	@Override
	public final void onEvent(
			final Object value, final FirebaseFirestoreException error)
	{
		ChatConversationDialog.onMessagesChanged(
				this.owner, (QuerySnapshot)value, error);
	}
}
