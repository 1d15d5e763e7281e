/*
 * Starts a clipboard copy when a copyable reservation row is tapped: it reads the text shown in
 * the holder's content view and hands it, with the clipboard service, to a ClipboardCopyTask run
 * in the background.
 */
package com.velbevik.view.fragment.travel;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;

import com.velbevik.background.AsyncRunner;
import com.velbevik.tools.TextUtils2;

final class CopyClickListener implements View.OnClickListener {

	private final ReservationInfoDialog.CopyableInfoViewHolder holder;

	public CopyClickListener(ReservationInfoDialog.CopyableInfoViewHolder holder) {
		
		this.holder = holder;
	}

	@Override
	public final void onClick(View v) {

		final ReservationInfoDialog dialog = holder.getInfoDialog();
		final String text = holder.contentView.getText().toString();

		// Blank text starts no task, so the tapped view is never disabled for nothing.
		if (!TextUtils2.isBlank(text)) {

			ClipboardManager clipboardManager = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
			AsyncRunner.runInBackground(new ClipboardCopyTask(dialog, v, text, clipboardManager));
		}
	}
}
