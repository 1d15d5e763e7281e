/*
 * Shows a full-screen dialog around an AddTransportFragment child, with the same header pattern as
 * the accommodation dialog: a back button that dismisses, and a Save/Add validate button chosen by
 * whether the poi id is positive, starting disabled. showDialog also stores a ping speed string
 * and a record JSON string, which the child receives as its arguments. validate attaches a
 * SaveTransportTask to the waiting button and then refreshes the child's save state.
 */
package com.velbevik.view.fragment.transport;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.ViewUtils;
import com.velbevik.view.component.police.WaitingButton;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.flight.FlightSearchCallbacks;
import com.tahiti.R;

public class AddCarDialog extends DialogHelper implements FlightSearchCallbacks {
	private AddTransportFragment carFragment;
	private TextView validateButton;
	private WaitingButton waitingButton;
	private boolean isEditMode;

	public static void showDialog(FragmentManager mSupportFragmentManager, int poiId,
			String pingSpeed, String recordDataJson) {
		String showInFragmentStr = AddCarDialog.class.toString();
		presentFragment(mSupportFragmentManager, showInFragmentStr);

		AddCarDialog addActivityDialog = new AddCarDialog();
		addActivityDialog.setStyle(DialogFragment.STYLE_NORMAL,
				R.style.Theme_Mtrip_Dialog_FullScreen);

		Bundle args = new Bundle();
		args.putInt("ID_POI_KEY", poiId);
		// Both strings may be null; they are passed through the bundle to the child and are not
		// read here.
		args.putString("NETWORK_3G_PING_SPEED_ID", pingSpeed);
		args.putString("KY_DATA", recordDataJson);
		addActivityDialog.setArguments(args);

		addActivityDialog.show(mSupportFragmentManager, showInFragmentStr);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int poiId = getArguments().getInt("ID_POI_KEY");
        isEditMode = poiId > 0;
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewUtils.setAdjustResize(this);
		View view = inflater.inflate(R.layout.add_items_root_fragment, container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Looking the child up by tag means a restored child is reused instead of a duplicate
		// being added.
		carFragment = (AddTransportFragment) getChildFragmentManager()
				.findFragmentByTag(AddTransportFragment.class.toString());
		if (carFragment == null) {
			FragmentTransaction transaction = getChildFragmentManager()
					.beginTransaction();

			carFragment = new AddTransportFragment();
			carFragment.setArguments(getArguments());

			transaction.add(
					R.id.fragment_container_search_acco,
					carFragment,
					AddTransportFragment.class.toString());
			transaction.commit();
		}

		view.findViewById(R.id.backBtn).setOnClickListener(new CarBackClickListener(this));
		validateButton = (TextView) view.findViewById(R.id.validateBtn);
		if (isEditMode) {
			validateButton.setText(R.string.Save);
		} else {
			validateButton.setText(R.string.Add);
		}
		// Stays disabled until setValidateEnabled(true) is called.
		validateButton.setEnabled(false);
		waitingButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getContext();
        AnalyticsReporter.logActivityView("Add car");
    }

	@Override
	public void onDestroy() {
		super.onDestroy();

		validateButton = null;
		if (waitingButton != null) {
			waitingButton.reset();
		}

		carFragment = null;
	}

	@Override
	public final void setValidateEnabled(boolean isSaveEnabled) {
		if (validateButton == null) {
			return;
		}
		validateButton.setEnabled(isSaveEnabled);
	}

	@Override
	public final void validate() {

		// After onDestroy clears the button, the whole method returns early, so no save task is
		// attached.
		if (validateButton == null) {
			return;
		}
		if (isEditMode) {
			validateButton.setText(R.string.Save);
		} else {
			validateButton.setText(R.string.Add);
		}

        if (carFragment == null) {
            return;
        }

        // The task is attached before refreshSaveState, the same order the accommodation dialog
        // uses.
        waitingButton.setWaitingTask(new SaveTransportTask(carFragment));
        carFragment.refreshSaveState();
	}

	@Override
	public final void close() {
		dismiss();
	}
}
