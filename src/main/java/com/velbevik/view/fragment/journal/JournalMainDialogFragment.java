/*
 * Inflates the journals dialog layout and, once its view exists, places a JournalMainFragment in
 * fragment_container_journals through the child fragment manager. It implements
 * JournalSettingsListener with an empty sharing handler.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

/**
 * Dialog that embeds JournalMainFragment in fragment_container_journals.
 */
public class JournalMainDialogFragment extends DialogHelper implements JournalMainFragment.JournalSettingsListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.journals_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A restored dialog already has the main fragment back from its child manager, so adding
        // another here would put a second copy in the container.
        if (this.getChildFragmentManager().findFragmentById(R.id.fragment_container_journals) != null) {
            return;
        }
        FragmentTransaction transaction = this.getChildFragmentManager().beginTransaction();
        JournalMainFragment mainFragment = new JournalMainFragment();
        // The dialog's own arguments pass to the main fragment unchanged.
        mainFragment.setArguments(this.getArguments());
        transaction.add(R.id.fragment_container_journals, mainFragment);
        // The commit is carried out later, so the main fragment is not in the container yet when
        // this method returns.
        transaction.commit();
    }

    /**
     * Sharing needs no reaction here.
     */
    @Override
    public final void onSharingStarted() {
    }

}
