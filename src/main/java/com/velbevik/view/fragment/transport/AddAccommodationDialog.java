/*
 * Shows a full-screen dialog that hosts an AccommodationSearchFragment child and owns the header
 * around it: a back button that dismisses, and a validate button labelled Save in edit mode
 * (positive poi id) or Add otherwise, which starts disabled. The FlightSearchCallbacks methods let
 * the button be enabled, start a SaveAccommodationTask on the waiting button, or close the dialog.
 * The AddItemCallback notifications are passed up to the parent fragment if it implements the
 * interface, otherwise to the host activity. Create it through showDialog, because onCreate reads
 * arguments that only showDialog sets.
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

public class AddAccommodationDialog extends DialogHelper implements AddItemCallback, FlightSearchCallbacks {
    private AccommodationSearchFragment searchFragment;
    private TextView validateButton;
    private WaitingButton waitingButton;
    private boolean isEditMode;

    /**
     * Uses the class's toString as the tag, for example "class
     * com.velbevik.view.fragment.transport.AddAccommodationDialog", both for presentFragment and
     * for show. The bundle built here is later handed unchanged to the search fragment.
     */
    public static void showDialog(FragmentManager mSupportFragmentManager, int poiId, boolean takeFirstCurrentDayNumber) {
        String showInFragmentStr = AddAccommodationDialog.class.toString();
        presentFragment(mSupportFragmentManager, showInFragmentStr);

        AddAccommodationDialog addActivityDialog = new AddAccommodationDialog();
        addActivityDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);

        Bundle args = new Bundle();
        args.putInt("ID_POI_KEY", poiId);
        args.putBoolean("takeFirstCurrentDayNumber", takeFirstCurrentDayNumber);
        addActivityDialog.setArguments(args);

        addActivityDialog.show(mSupportFragmentManager, showInFragmentStr);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs arguments to be set, which showDialog does. A poi id of 42 gives edit mode, while
        // 0 or a negative id gives add mode.
        int poiId = getArguments().getInt("ID_POI_KEY");
        isEditMode = poiId > 0;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewUtils.setAdjustResize(this);
        View view = inflater.inflate(R.layout.add_items_root_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After recreation, the child fragment manager restores the search fragment under this
        // tag, so reusing it avoids adding a second copy to the container.
        searchFragment = (AccommodationSearchFragment) getChildFragmentManager().findFragmentByTag(AccommodationSearchFragment.class
                .toString());
        if (searchFragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();

            searchFragment = new AccommodationSearchFragment();
            // The same bundle is passed on, so the child sees ID_POI_KEY and
            // takeFirstCurrentDayNumber.
            searchFragment.setArguments(getArguments());

            transaction.add(com.tahiti.R.id.fragment_container_search_acco, searchFragment, AccommodationSearchFragment.class
                    .toString());
            transaction.commit();
        }

        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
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
        AnalyticsReporter.logActivityView("Add accomodation");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the button makes later setValidateEnabled calls return early and keeps validate
        // from relabelling it.
        validateButton = null;
        if (waitingButton != null) {
            waitingButton.reset();
        }

        searchFragment = null;
    }

    @Override
    public final void setValidateEnabled(boolean isSaveEnabled) {
        // Calls that arrive before onViewCreated or after onDestroy are ignored.
        if (validateButton == null) {
            return;
        }
        validateButton.setEnabled(isSaveEnabled);
    }

    @Override
    public final void validate() {
        // Sets the label again with the same Save/Add rule that onViewCreated uses.
        if (validateButton != null && isEditMode) {
            validateButton.setText(R.string.Save);
        } else if (validateButton != null) {
            validateButton.setText(R.string.Add);
        }

        if (searchFragment == null) {
            return;
        }

        // The task is attached to the waiting button first, and only then is the search fragment
        // asked to update its save state.
        waitingButton.setWaitingTask(new SaveAccommodationTask(searchFragment));
        searchFragment.updateSaveState();
    }

    @Override
    public final void close() {
        dismiss();
    }

    @Override
    public final void notifyUpdated() {
        // The parent fragment is tried before the activity, so only one of them is notified; if
        // neither implements AddItemCallback, the call does nothing.
        if (getParentFragment() instanceof AddItemCallback) {
            ((AddItemCallback) getParentFragment()).notifyUpdated();
        } else if (getActivity() instanceof AddItemCallback) {
            ((AddItemCallback) getActivity()).notifyUpdated();
        }
    }

    @Override
    public final void notifyItemSelected(int itemId) {
        if (getParentFragment() instanceof AddItemCallback) {
            ((AddItemCallback) getParentFragment()).notifyItemSelected(itemId);
        } else if (getActivity() instanceof AddItemCallback) {
            ((AddItemCallback) getActivity()).notifyItemSelected(itemId);
        }
    }

    @Override
    public final void notifyClosed() {
        if (getParentFragment() instanceof AddItemCallback) {
            ((AddItemCallback) getParentFragment()).notifyClosed();
        } else if (getActivity() instanceof AddItemCallback) {
            ((AddItemCallback) getActivity()).notifyClosed();
        }

        // The dialog is dismissed after forwarding, whether or not a listener received the close.
        dismiss();
    }
}
