/*
 * Query listener for the thread list. It binds an id and a sort option to a ThreadListDialog at
 * construction. It passes them, with each event's QuerySnapshot and error, to
 * ThreadListDialog.onThreadsChanged.
 */
package com.velbevik.view.fragment.chat.thread;

import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.QuerySnapshot;

final class SnapshotEventListener implements EventListener
{
	private final ThreadListDialog owner;
	private final String id;
	private final ThreadListDialog.ThreadSortOption to;

	public SnapshotEventListener(
			final ThreadListDialog owner,
			final String id,
			final ThreadListDialog.ThreadSortOption to)
	{
		this.owner = owner;
		this.id = id;
		this.to = to;
	}
	
	@Override
	public final void onEvent(
			final Object value, final FirebaseFirestoreException error)
	{
		ThreadListDialog.onThreadsChanged(
				this.owner, this.id, this.to, (QuerySnapshot)value, error);
	}
}
