/*
 * Helpers for Firestore callbacks in dialogs: a null-tolerant listener removal, and two checks
 * that return true when a result should be ignored because the activity is gone, an error came
 * back (which is reported) or, for isFailedOrMissing, the snapshot is null or the document does
 * not exist.
 */
package com.velbevik.view.fragment.dialog;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.ListenerRegistration;
import com.velbevik.tools.ExceptionReporter;

public class FirestoreDialogFragment extends DialogHelper {
	public static void removeListener(final ListenerRegistration listenerRegistration) {
		if (listenerRegistration == null) {
			return;
		}
		listenerRegistration.remove();
	}

	public final boolean isFailedOrMissing(final Exception ex, final DocumentSnapshot documentSnapshot) {
		if (isActivityGone()) {
			return true;
		}

		if (ex != null) {
			ExceptionReporter.logException(ex, false);
			return true;
		}

		return (documentSnapshot == null || !documentSnapshot.exists());
	}

	public final boolean handleError(final Exception ex) {
		if (isActivityGone()) {
			return true;
		}
		if (ex != null) {
			ExceptionReporter.logException(ex, false);
			return true;
		}

		return false;
	}
}
