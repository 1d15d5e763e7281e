/*
 * Loads the main journal's settings in the background and then sets up the settings screen from
 * them. The name field gets the journal name and a rename watcher. A positive share id shows the
 * journal link, the privacy radio group, the auto-sync switch and their instructions; any other
 * value hides them. The privacy choice and the auto-sync state are applied before their listeners
 * are attached, so showing stored values writes nothing back.
 */
package com.velbevik.view.fragment.journal;

import android.view.View;
import android.widget.RadioGroup;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.Journal;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.component.EditTextMtrip;
import com.velbevik.view.component.SwitchButton;
import com.tahiti.R;

final class JournalSettingsLoadTask extends BackgroundTask {

	final JournalSettingsFragment fragment;
	
	
	JournalSettingsLoadTask(JournalSettingsFragment fragment) {
		this.fragment = fragment;
	}
	
	
	@Override
	public final Object compute() throws Exception {
		//Load journal attributes
		Journal result = Journal.loadMainJournalInfo(SuggestionDao.getInstance(fragment.getContext()));
		// When the info query finds nothing, the task falls back to loading the main journal with
		// the true argument.
		if (result == null)  
			result = Journal.loadMainJournal(true,SuggestionDao.getInstance(fragment.getContext()));
		SuggestionDao.getInstance(fragment.getContext());
		// Clearing changed here means the check in onResult normally passes, so the auto-sync
		// switch is set up.
		result.changed = false;
		return result;
	}
	@Override
	public final void onResult(Object result) {
		Journal settings = (Journal)result;
		super.onResult(settings);
		if (!fragment.isActivityGone()) {
			View view = fragment.getView();
			EditTextMtrip mJournalNameEditText = view.findViewById(R.id.yourTripNameET);
			if (settings != null) {
                   mJournalNameEditText.replaceText(settings.name);
			}
			// The watcher is added only after replaceText, so filling in the stored name does not
			// trigger a rename.
			mJournalNameEditText.addTextWatcher(new JournalNameWatcher(this, settings));
			// For example, shareId 5 shows the link for that journal, while shareId 0 or a missing
			// journal hides the link row.
			if(settings!=null && settings.shareId>0) {

				android.widget.TextView mJournalLinkTV = view.findViewById(R.id.journalLinkTV);
				mJournalLinkTV.setText(TripHelper.getJournalUrl(settings.shareId, SuggestionDao.getInstance(fragment.getContext())));
			}else {
				View linkJournalLL=view.findViewById(R.id.linkJournalLL);
				linkJournalLL.setVisibility(View.GONE);
			}
			
			RadioGroup mPrivacySettingsRG = view.findViewById(R.id.tripJournalPrivacyRG);
			if(settings!=null && settings.shareId >0) {
				
			final	View autoSyncJournalLL =  view.findViewById(R.id.autoSyncJournalLL);
			autoSyncJournalLL.setVisibility(View.VISIBLE);
			View autoSyncJournalSeparator =  view.findViewById(R.id.autoSyncJournalSeparator);
			autoSyncJournalSeparator.setVisibility(View.VISIBLE);
			View tripJournalPrivacyRG=view.findViewById(R.id.tripJournalPrivacyRG);
            tripJournalPrivacyRG.setVisibility(View.VISIBLE);
            View mInstructVisitesJTTV=view.findViewById(R.id.instructVisitesJTTV);
            mInstructVisitesJTTV.setVisibility(View.VISIBLE);

			// The post queues the check on the UI thread. PrivacyApplyRunnable selects the stored
			// button first and only then attaches the listener, so this initial selection does not
			// call updatePrivacy.
			mPrivacySettingsRG.post(new PrivacyApplyRunnable(this,
					settings, mPrivacySettingsRG));
							if(!settings.changed) {
								SwitchButton mAutoSyncJournalSB= view.findViewById(R.id.autoSyncJournalSB);
				// The switch gets the stored preference before AutoSyncCheckedListener is
				// attached, so this setChecked is not saved back.
				mAutoSyncJournalSB.setChecked(AppSettings.isAutoSyncJn(fragment.getContext()));
				mAutoSyncJournalSB.setOnCheckedChangeListener(new AutoSyncCheckedListener(this));
							
			}
				
			}else{
				// With no positive share id, the auto-sync row, privacy group, instructions and
				// separator are all hidden.
				View autoSyncJournalLL=view.findViewById(R.id.autoSyncJournalLL);
	            autoSyncJournalLL.setVisibility(View.GONE);
	            View tripJournalPrivacyRG=view.findViewById(R.id.tripJournalPrivacyRG);
	            tripJournalPrivacyRG.setVisibility(View.GONE);
	            View mInstructVisitesJTTV=view.findViewById(R.id.instructVisitesJTTV);
	            mInstructVisitesJTTV.setVisibility(View.GONE);
	            View autoSyncJournalSeparator =  view.findViewById(R.id.autoSyncJournalSeparator);
				autoSyncJournalSeparator.setVisibility(View.GONE);
			}
			
			
		}

	}
}
