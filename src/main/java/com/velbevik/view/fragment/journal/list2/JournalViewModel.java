/*
 * Holds one JournalEntriesLiveData built from the Application context, so the list survives
 * configuration changes, and forwards refresh requests to it.
 */
package com.velbevik.view.fragment.journal.list2;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;

public class JournalViewModel extends AndroidViewModel {
    public final JournalEntriesLiveData entries;

    public JournalViewModel(Application application) {
        super(application);
        entries = new JournalEntriesLiveData(application);
    }

    public final void refresh(boolean syncDeleted) {
        entries.refresh(syncDeleted);
    }
}
