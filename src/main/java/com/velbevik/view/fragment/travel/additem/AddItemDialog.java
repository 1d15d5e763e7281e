/*
 * Shows a full-screen dialog that hosts an AddTravelItemFragment as its child and passes that
 * child's events outward. showAddItem packs the edit flag and two ids into the arguments.
 * onViewCreated hands the same bundle to the child, adding it only when the child fragment manager
 * has not already restored it. The child drives the toolbar through the callback methods:
 * setValidateEnabled toggles the validate button, validate refreshes its label and installs a
 * SaveWaitingTask on the waiting button, and close dismisses. Save start and finish go to the
 * parent fragment or, failing that, the activity, and each one dismisses the dialog.
 */
package com.velbevik.view.fragment.travel.additem;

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

public class AddItemDialog extends DialogHelper implements FlightSearchCallbacks, AddTravelItemFragment.TravelItemListener {
    private AddTravelItemFragment searchFragment;
    private TextView validateButton;
    private boolean isEditMode;
    private WaitingButton waitingButton;

    /**
     * Opens the dialog with packageId and bkgId stored under the keys NETWORK_3G_PING_SPEED_ID and
     * KY_DATA. The child fragment later receives this same bundle, so these keys reach it too.
     */
    public static void showAddItem(final boolean isEditMode, final String packageId, final String bkgId, final FragmentManager supportFragmentManager) {

        presentFragment(supportFragmentManager, AddItemDialog.class.toString());

        final AddItemDialog dialog = new AddItemDialog();
        // setStyle only takes effect before the dialog is created, so it is called before show().
        dialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        args.putBoolean("is_edit_mode", isEditMode);
        args.putString("NETWORK_3G_PING_SPEED_ID", packageId);
        args.putString("KY_DATA", bkgId);
        dialog.setArguments(args);
        dialog.show(supportFragmentManager, AddItemDialog.class.toString());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        // With no arguments, or no stored flag, the dialog opens in add mode (false).
        isEditMode = null != args && args.getBoolean("is_edit_mode");
    }

    @Override
    public void onSaveStarted(final String bkgId) {
        // The parent fragment is preferred over the activity. When neither implements the
        // listener, the event is dropped but the dialog is still dismissed.
        if (getParentFragment() instanceof AddTravelItemFragment.TravelItemListener)
            ((AddTravelItemFragment.TravelItemListener) getParentFragment()).onSaveStarted(bkgId);
        else if (getActivity() instanceof AddTravelItemFragment.TravelItemListener)
            ((AddTravelItemFragment.TravelItemListener) getActivity()).onSaveStarted(bkgId);
        dismiss();
    }

    @Override
    public void onSaveFinished(final String bkgId) {
        // Uses the same routing as onSaveStarted, and also dismisses whether or not a listener was
        // found.
        if (getParentFragment() instanceof AddTravelItemFragment.TravelItemListener)
            ((AddTravelItemFragment.TravelItemListener) getParentFragment()).onSaveFinished(bkgId);
        else if (getActivity() instanceof AddTravelItemFragment.TravelItemListener)
            ((AddTravelItemFragment.TravelItemListener) getActivity()).onSaveFinished(bkgId);
        dismiss();
    }

    @Override
    public void onSaveComplete() {
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        ViewUtils.setAdjustResize(this);

        // attachToRoot is false because the dialog attaches the returned view itself.
        return inflater.inflate(R.layout.add_items_root_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final FragmentManager fm = getChildFragmentManager();
        // After recreation the child fragment manager restores the child under this tag, and
        // adding another would put a second copy in the container.
        searchFragment = (AddTravelItemFragment) fm.findFragmentByTag(AddTravelItemFragment.class.toString());

        // If not re_attach fragment
        if (searchFragment == null) {
            final FragmentTransaction transaction = fm.beginTransaction();
            searchFragment = new AddTravelItemFragment();
            // Hands over the dialog's own arguments so the child sees is_edit_mode and both ids.
            searchFragment.setArguments(getArguments());
            transaction.add(R.id.fragment_container_search_acco, searchFragment, AddTravelItemFragment.class.toString());
            transaction.commit();
        }

        view.findViewById(R.id.backBtn).setOnClickListener(new AddItemDismissListener(this));
        validateButton = view.findViewById(R.id.validateBtn);
        validateButton.setText(isEditMode ? R.string.Save : R.string.Add);
        // Starts disabled, and within this class only setValidateEnabled changes it afterwards.
        validateButton.setEnabled(false);
        waitingButton = (WaitingButton) view.findViewById(R.id.waitingValidationBtn);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getContext();
        // Runs on every onActivityCreated, so the screen view is logged again after the dialog is
        // recreated.
        AnalyticsReporter.logActivityView("Add travel item");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing these makes setValidateEnabled and validate return early if the child calls
        // them after destruction.
        validateButton = null;
        final WaitingButton btn = waitingButton;
        if (btn != null) {
            // The waiting button field is not cleared here, only reset.
            btn.reset();
        }
        searchFragment = null;
    }

    //region CALLBACK
    @Override
    public void close() {
        dismiss();
    }

    @Override
    public void setValidateEnabled(final boolean enabled) {
        // A callback can arrive after onDestroy has cleared the button.
        if (validateButton == null) {
            return;
        }
        validateButton.setEnabled(enabled);
    }

    @Override
    public void validate() {
        if (validateButton == null) {
            return;
        }
        // Resets the label to match the mode, as onViewCreated does.
        if (isEditMode) {
            validateButton.setText(R.string.Save);
        } else {
            validateButton.setText(R.string.Add);
        }
        // waitingButton needs no separate check, because it is assigned in onViewCreated together
        // with validateButton, which passed the check above.
        if (searchFragment == null) {
            return;
        }
        // Each refresh installs a new SaveWaitingTask bound to the current child fragment.
        waitingButton.setWaitingTask(new SaveWaitingTask(searchFragment));
        // The child updates the button state only after the new task has been installed.
        searchFragment.updateButtonState();
    }
    //endregion

}
