/*
 * Returns the typed message to the calling activity under the "mess" extra with RESULT_OK, then
 * closes the message editor.
 */
package com.velbevik.view.postcard;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

final class SendMessageClickListener implements View.OnClickListener {
	private final WriteYourMessageActivity a;
	private final EditText text;

	public SendMessageClickListener(WriteYourMessageActivity a, EditText text) {
		this.a = a;
		this.text = text;
	}

	@Override
	public final void onClick(View v) {
		 Intent result=new Intent();
		 // PostCardJournalActivity reads this "mess" extra when the result code is 80.
		 result.putExtra("mess", text.getText().toString());
		a.setResult(Activity.RESULT_OK, result);
		a.finish();
	}
}
