package com.velbevik.view.fragment.travel;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.view.View;

import com.velbevik.background.BackgroundTask;
import com.velbevik.tools.ExceptionReporter;

/**
 * Copies text to the clipboard off the main thread. The tapped view is disabled while the copy
 * runs and re-enabled when the copy finishes, whether or not it succeeded.
 */
final class ClipboardCopyTask extends BackgroundTask {

	 final ReservationInfoDialog dialog;
	 final View view;
	 final String text;
	 final ClipboardManager clipboardManager;
	
	ClipboardCopyTask(ReservationInfoDialog dialog, View view, String text, ClipboardManager clipboardManager) {
		
		this.dialog = dialog;
		this.view = view;
		this.text = text;
		this.clipboardManager = clipboardManager;
	}
	
	@Override
	public final Object compute() throws Exception {
		
		return copyToClipboard();
	}

	@Override
	public final void onResult(Object result) {
		
		super.onResult((Boolean)result);
		
		// Re-enabled after a failed copy too, so the user can retry.
		view.setEnabled(true);
	}
	
	@Override
	public final void onPrepare() {
		
		super.onPrepare();
		
		view.setEnabled(false);	
	}
	
	private Boolean copyToClipboard() {
		
		try {
			
			final ClipData clipData = ClipData.newPlainText("text", text);
			
			clipboardManager.setPrimaryClip(clipData);
			
			return true; 
			
		} catch(Exception ex) {
			
			// Any clipboard exception is logged and reported as false.
			ExceptionReporter.logException(ex, false);
		}
		
		return false;
	}

}
