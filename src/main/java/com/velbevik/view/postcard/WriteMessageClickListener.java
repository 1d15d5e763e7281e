/*
 * Opens the message editor prefilled with the postcard's current message. It starts the editor for
 * a result with code 80, which the postcard activity handles as its message result.
 */
package com.velbevik.view.postcard;

import android.content.Intent;
import android.view.View;

import com.velbevik.ActivityNavigator;

final class WriteMessageClickListener implements View.OnClickListener {
	private final PostCardJournalActivity a;

	public WriteMessageClickListener(PostCardJournalActivity a) {
		this.a = a;
	}

	@Override
	public final void onClick(View view) {
		String message = a.messageView.getText().toString();
		Intent intent = new Intent(a,WriteYourMessageActivity.class);
		intent.putExtra("previous_message_key", message);
		ActivityNavigator.startActivityForResultCode(80, intent, false, a);	
	}
}
