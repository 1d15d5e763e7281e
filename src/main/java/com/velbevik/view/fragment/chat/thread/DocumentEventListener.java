/*
 * Single-document snapshot listener that casts each event's value to DocumentSnapshot and forwards
 * it, with any error, to ChatConversationDialog.onChatPartnerChanged. On an error event the
 * snapshot is null.
 */
package com.velbevik.view.fragment.chat.thread;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;

final class DocumentEventListener
		implements EventListener
{
	private final ChatConversationDialog owner;
	
	public DocumentEventListener(final ChatConversationDialog owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void onEvent(Object value, FirebaseFirestoreException e)
	{
		ChatConversationDialog.onChatPartnerChanged(
				this.owner, (DocumentSnapshot)value, e);
	}
}
