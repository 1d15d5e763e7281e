/*
 * Full-screen dialog that hosts a JournalHostFragment. open shows it under a tag built from the
 * class. When the view is created, the dialog puts the host fragment into its container, either
 * reusing an instance that the child fragment manager already holds under its tag or making a new
 * one. A new host receives the dialog's own arguments bundle, which open leaves empty.
 */
package com.velbevik.view.fragment.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class JournalDialogFragment extends DialogHelper {


	public static JournalDialogFragment open(FragmentManager fragmentManager) {
		// presentFragment receives the same tag string that show uses below.
		presentFragment(fragmentManager,JournalDialogFragment.class.toString());
		JournalDialogFragment dialogFragment = new JournalDialogFragment();
		dialogFragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		Bundle extra = new Bundle();
		dialogFragment.setArguments(extra);
		dialogFragment.show(fragmentManager, JournalDialogFragment.class.toString());
		return dialogFragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.journal_dialog, container, false);
	}
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);



		FragmentManager fragmentManager = getChildFragmentManager();
		JournalHostFragment fragment = (JournalHostFragment) fragmentManager.findFragmentByTag(JournalHostFragment.class.toString());
		// When the child manager has restored a host under this tag, as after recreation, that
		// instance is reused so a second host is not stacked. Only a new host gets the arguments.
		if (fragment==null) {
			fragment = new JournalHostFragment();
			Bundle extra = getArguments();
			fragment.setArguments(extra);
		}
		
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// The same tag is used here and in the lookup above; if the two differed, every view
		// creation would build a fresh host.
		ft.replace(R.id.fragment_journal_container, fragment, JournalHostFragment.class.toString());
		ft.commit();

	}
}
