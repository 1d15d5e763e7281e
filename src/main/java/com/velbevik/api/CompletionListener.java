package com.velbevik.api;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.velbevik.dao.notification.Notification2;

final class CompletionListener implements OnCompleteListener {
	private final Notification2 notification;

	public CompletionListener(Notification2 notification) {
		this.notification = notification;
	}

	@Override
	public final void onComplete(Task task) {
	}
}
