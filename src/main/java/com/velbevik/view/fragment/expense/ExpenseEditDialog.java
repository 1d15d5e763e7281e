/*
 * Hosts an expense editor as a full-screen dialog: showWithData stores the data string under
 * "KY_DATA", and onViewCreated adds or reuses an ExpenseEditFragment child that receives the same
 * arguments. The dialog relays activity results to that child, wires the waiting button to an
 * ExpenseSaveController on refresh, launches image picking or the camera when a photo source is
 * chosen, and when editing finishes it notifies the parent fragment or activity before dismissing.
 * editFragment is set in onViewCreated and cleared in onDestroy, so refresh and onActivityResult
 * do nothing outside that span.
 */
package com.velbevik.view.fragment.expense;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.PhotoSourceDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class ExpenseEditDialog extends DialogHelper implements 
		PhotoSourceDialog.PhotoSourceListener, 
		ExpenseEditFragment.ExpenseEditCallback,
		Refreshable {

	private ExpenseEditFragment editFragment;
	private TextView validateButton;
	private WaitingButton waitingButton;
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results are dropped when no edit fragment is attached.
		if (editFragment != null) {
			editFragment.onActivityResult(requestCode, resultCode, data);
		}
	}

	public static void showWithData(FragmentManager fm, String data) { 
		presentFragment(fm, ExpenseEditDialog.class.toString());

		ExpenseEditDialog dialog = new ExpenseEditDialog();
		dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		
		Bundle args = new Bundle();
		args.putString("KY_DATA", data);
		dialog.setArguments(args);

		dialog.show(fm, ExpenseEditDialog.class.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewUtils.setAdjustResize(this);
		
		return inflater.inflate(R.layout.expense_edit_dialog, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// restore or create
		Fragment treeObserver = getChildFragmentManager().findFragmentByTag(ExpenseEditFragment.class.toString());
		// Reusing the fragment that the child fragment manager restores after recreation avoids
		// adding a second editor to the same container.
		if (treeObserver == null) {

            // create the edit fragment
            FragmentManager fm = getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            editFragment = new ExpenseEditFragment();
            // Shares the dialog's own arguments, so the child sees the "KY_DATA" string.
            editFragment.setArguments(getArguments());

            ft.add(R.id.fragment_container_edit, editFragment, ExpenseEditFragment.class.toString());
            ft.commit();
        } else {

            // restore the existing fragment
            editFragment = (ExpenseEditFragment)treeObserver;
        }
	
		view.findViewById(R.id.backBtn).setOnClickListener(
				new DismissOnClickListener(this));

		// dialog buttons
		validateButton = view.findViewById(R.id.validateBtn);
		validateButton.setEnabled(true);
		waitingButton = view.findViewById(R.id.waitingValidationBtn);
		
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// unref view
		validateButton = null;
		// Reset is called only when the view was created and the button was found.
		if (waitingButton != null) {
			waitingButton.reset();
		}
		
        // unref model
        editFragment = null;
	}
	
	@Override
	public final void refresh() {
		// The early return also covers calls before onViewCreated or after onDestroy;
		// waitingButton is expected to be set whenever editFragment is.
		if (editFragment == null) {
			return;
		}

		// set validation button
		waitingButton.setWaitingTask(
				new ExpenseSaveController(editFragment));
	}
	
	@Override
	public final void onEditFinished() {
		// The parent fragment takes precedence over the activity; the dialog closes even if
		// neither one is a callback.
		if (getParentFragment() instanceof ExpenseEditFragment.ExpenseEditCallback) {			
			((ExpenseEditFragment.ExpenseEditCallback) getParentFragment()).onEditFinished();
		} else if (getActivity() instanceof ExpenseEditFragment.ExpenseEditCallback) {
			((ExpenseEditFragment.ExpenseEditCallback) getActivity()).onEditFinished();
		}
		dismiss();
	}
	
	@Override
	public final void onPhotoSourceChosen(int index) {
		// Index 0 opens the image picker and index 1 the camera; any other index does nothing.
		if (index == 0) {
			ActivityNavigator.openImagePicker(false, this);
		} else if (index == 1) {
			ActivityNavigator.takePhoto(84, this);
		}
	}

}
