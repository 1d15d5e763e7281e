/*
 * Stateless failure callback, shared through its instance field, that passes any exception to
 * ChatConversationDialog.onSendFailed.
 */
package com.velbevik.view.fragment.chat.thread;

import com.google.android.gms.tasks.OnFailureListener;

final class ErrorFailureListener implements OnFailureListener
{
	public static final ErrorFailureListener instance =
			new ErrorFailureListener();
	
	@Override
	public final void onFailure(Exception e)
	{
		ChatConversationDialog.onSendFailed(e);
	}
}
