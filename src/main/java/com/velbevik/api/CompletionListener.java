/*
 * Completion callback attached to the Firestore message write in NotificationWriter; it keeps the
 * notification record it was created for, and its onComplete body takes no action whatever the
 * task outcome.
 */
package com.velbevik.api;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.dao.notification.NotificationRecord;

final class CompletionListener implements OnCompleteListener {
	private final NotificationRecord notification;

	public CompletionListener(NotificationRecord notification) {
		this.notification = notification;
	}

	@Override
	public final void onComplete(Task task) {
	}
}
