/*
 * Full-screen dialog for naming and publishing the main journal. onViewCreated wires the back and
 * publish buttons and the auto-sync switch. onActivityCreated starts JournalLoadTask, which fills
 * titleEditText and journal and then hooks up the title watcher and the privacy listener. Those
 * two package-private fields are the state shared with the helper tasks and listeners in this
 * package, and onDestroy clears both. Privacy changes go through updatePrivacy, and publishing
 * goes through PublishTask.
 */
package com.velbevik.view.fragment.journal.list.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class PublishJournalDialog extends DialogHelper {

	/**
	 * Set in onViewCreated and cleared in onDestroy; JournalLoadTask checks it for null before
	 * filling it in.
	 */
	EditTextMtrip titleEditText;
	/**
	 * Stays null until JournalLoadTask gets a result; PrivacyCheckRunnable reads its privacy
	 * value.
	 */
	Journal journal;


	/**
	 * Shows the dialog full screen under its class-name tag, with an empty arguments bundle;
	 * presentFragment is first called with that same tag.
	 */
	public static void showPublishDialog(FragmentManager fragmentManager) {
		presentFragment(fragmentManager, PublishJournalDialog.class.toString());
		PublishJournalDialog newFragment = new PublishJournalDialog();
		newFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle arguments = new Bundle();
		newFragment.setArguments(arguments);
		newFragment.show(fragmentManager, PublishJournalDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.journal_publish_activity, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));

		titleEditText = view.findViewById(R.id.yourTripNameET);
		view.findViewById(R.id.publishJournalBtn).setOnClickListener(new PublishClickListener(this));

		// compute only obtains the DAO instance and returns false. onResult therefore takes the
		// else branch: it sets the switch from the saved auto-sync value and only then attaches
		// the listener, so that initial setChecked is not written back.
		AsyncRunner.runInBackground(new BackgroundTask() {
			@Override
			public Object compute() throws Exception {
				SuggestionDao.getInstance(getContext());
				return false;
			}

			@Override
			public void onResult(Object result) {
				if (!isActivityGone()) {
					if (TextUtils2.toBoolean((Boolean) result)) {
						view.findViewById(R.id.autoSyncJournalLL).setVisibility(View.GONE);
					} else {
						SwitchButton sb = view.findViewById(R.id.autoSyncJournalSB);
						sb.setChecked(AppSettings.isAutoSyncJn(getContext()));
						sb.setOnCheckedChangeListener(new AutoSyncCheckListener(PublishJournalDialog.this));
					}
				}
			}
		});
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// titleEditText is already set in onViewCreated by this point, and JournalLoadTask's
		// onResult depends on it.
		AsyncRunner.runInBackground(new JournalLoadTask(this));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		titleEditText = null;
		journal = null;
	}

	/**
	 * Saves the privacy code in the background. Any exception is logged and turned into false, and
	 * the result goes no further than the base onResult.
	 */
	final void updatePrivacy(final int privacy) {
		AsyncRunner.runInBackground(new BackgroundTask() {

			@Override
			public Object compute() throws Exception {
				return updatePrivacyOrFalse();
			}

			@Override
			public void onResult(Object result) {
				super.onResult(result);
			}

			private Boolean updatePrivacyOrFalse() {
				try {
					return Journal.updatePrivacy(privacy,
						SuggestionDao.getInstance(getContext()));
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
					return false;
				}
			}
		});
	}

	public interface PublishListener {
		void onPublished();
	}
}
