/*
 * Full-screen settings dialog for the main journal. When the view is created it wires the back and
 * delete buttons, hides the journals-list button and starts JournalSettingsLoadTask, which fills
 * in the name, link, privacy and auto-sync controls. Privacy changes come back through
 * updatePrivacy, which writes to the database in the background. The delete confirmation comes
 * back through logError, which starts JournalDeleteTask.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.poi.Journal;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.MapManager;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.dao.SuggestionDao;
import com.tahiti.R;

public class JournalSettingsFragment extends DialogHelper implements JournalMainFragment.JournalSettingsListener {
	
	
	

	/**
	 * Implemented by a parent fragment or activity that ParentSettingsCallback notifies once the
	 * delete-related update is done.
	 */
	public interface SettingsCallback {

		void onBack();

	}
	
	@Override
	public final void onSharingStarted() {
		
	}

	/**
	 * The new dialog gets an empty arguments bundle and is shown under a tag made from its class.
	 */
	public static void open(FragmentManager fragmentManager) {
		presentFragment(fragmentManager,JournalSettingsFragment.class.toString());
		JournalSettingsFragment dialogFragment = new JournalSettingsFragment();
		dialogFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle extra = new Bundle();
		dialogFragment.setArguments(extra);
		dialogFragment.show(fragmentManager, JournalSettingsFragment.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.journal_settings_activity, container, false);
	}

	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);



		View backBtn = view.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(new BackClickListener(this));

		View deleteBtn = view.findViewById(R.id.deleteBtn);
		deleteBtn.setOnClickListener(new DeleteClickListener(this));
		
		View journalsListBtn = view.findViewById(R.id.journalsListBtn);
		getContext();
		MapManager.isOffline();
		// The journals-list button is hidden in every case; the offline check above does not
		// change that.
		journalsListBtn.setVisibility(View.GONE);

		// Everything that depends on stored journal data is filled in later by this task's
		// onResult.
		AsyncRunner.runInBackground(new JournalSettingsLoadTask(this));

	}

	/**
	 * The database write runs on a background thread. privacyOptions is 2 for private and 0 for
	 * public, as chosen by PrivacyCheckedListener.
	 */
	final void updatePrivacy(final int privacyOptions) {
		AsyncRunner.runInBackground(new BackgroundTask() {

			@Override
			public final void onResult(Object result) {
				Boolean success = (Boolean) result;
				super.onResult(success);
			}

			@Override
			public final Object compute() throws Exception {
				return updatePrivacyInDb();
			}

			// Any exception is reported without being rethrown and turns into FALSE, so a failed
			// update never crashes the background task.
			private Boolean updatePrivacyInDb() {
				try {
					return Journal.updatePrivacy(privacyOptions, SuggestionDao.getInstance(JournalSettingsFragment.this.getContext()));
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
				return Boolean.FALSE;
			}

		});

	}
	

	@Override
	public final void logError(int resourceId, String selection, Object tag) {
		// This id matches the one DeleteClickListener passes when it opens the confirmation
		// dialog; every other id goes on to the base class.
		if (resourceId == R.string.Are_you_sure_you_want_to_delete_this_journal) {
			AsyncRunner.runInBackground(new JournalDeleteTask(this));
			return;
		}
		super.logError(resourceId, selection, tag);
		
	}
}
