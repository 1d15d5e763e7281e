/*
 * Hosts the trip create-or-edit form in a full-screen dialog and connects the dialog's validate
 * button to the form's save task. showDialog puts the isCreate flag into the arguments.
 * onViewCreated then adds a TravelCreateFragment child that receives those same arguments. Once
 * its views exist, the child calls back onFormReady so the dialog can attach a SaveTravelTask to
 * its WaitingButton. After a successful save or delete the child calls hide, which dismisses the
 * dialog, and the isCreate flag picks the Add or Save label here and create or update behaviour in
 * the child.
 */
package com.velbevik.view.fragment.travel.add;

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
import com.velbevik.view.fragment.ProgressCallbacks;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class AddTravelDialog extends DialogHelper implements ProgressCallbacks {

    /**
     * The class string is the tag for both presentFragment and show, so both calls refer to the
     * same dialog under one name.
     */
    public static void showDialog(boolean create,FragmentManager fm) {
        presentFragment(fm,AddTravelDialog.class.toString());
        AddTravelDialog dial = new AddTravelDialog();
        dial.setStyle(DialogFragment.STYLE_NORMAL,R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        // Read back in onCreate and forwarded unchanged to the child form, which reads the same
        // key.
        args.putBoolean("isCreate",create);
        dial.setArguments(args);
        dial.show(fm,AddTravelDialog.class.toString());
    }

    private boolean isCreate;

    /**
     * Child form kept so onFormReady can hand it to SaveTravelTask; cleared in onDestroy.
     */
    private TravelCreateFragment travelFragment;

    // GUI

    private TextView validateButton;

    private WaitingButton waitingButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            isCreate = args.getBoolean("isCreate");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState) {
        ViewUtils.setAdjustResize(this);
        View root = inflater.inflate(R.layout.add_items_root_fragment,container,false);
        return root;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // fragment
        travelFragment = (TravelCreateFragment)getChildFragmentManager().findFragmentByTag(TravelCreateFragment.class.toString());
        // After recreation the child fragment manager restores the child under the same tag, so
        // looking it up first keeps a second form from being added on top of the restored one.
        if (travelFragment == null) {
            FragmentTransaction tr = getChildFragmentManager().beginTransaction();
            travelFragment = new TravelCreateFragment();
            // Sharing the bundle gives the child the same isCreate value this dialog read.
            travelFragment.setArguments(getArguments());
            tr.add(R.id.fragment_container_search_acco,travelFragment,TravelCreateFragment.class.toString());
            tr.commit();
        }

        View dismissBtn = view.findViewById(R.id.backBtn);
        dismissBtn.setOnClickListener(new DismissClickListener(this));

        validateButton = (TextView)view.findViewById(R.id.validateBtn);
        // Same label choice as onFormReady, set here so the button reads correctly before the form
        // reports ready.
        if(isCreate){
            validateButton.setText(R.string.Add);
        } else{
            validateButton.setText(R.string.Save);
        }
        validateButton.setEnabled(true);
        waitingButton = (WaitingButton)view.findViewById(R.id.waitingValidationBtn);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.logActivityView("Create travel");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        validateButton = null;
        // The button is only found in onViewCreated, so it may be null if the view was never
        // created.
        if (waitingButton != null) {
            waitingButton.reset();
        }
        travelFragment = null;
    }

    /**
     * Called by the child form from its onActivityCreated; it relies on validateButton and
     * waitingButton having been set by this dialog's onViewCreated.
     */
    @Override
    public final void onFormReady() {
        if(isCreate){
            validateButton.setText(R.string.Add);
        } else{
            validateButton.setText(R.string.Save);
        }
        // Without a form there is nothing to save, so the button gets its label but no task.
        if (travelFragment == null) {
            return;
        }
        // From here the button owns the save task, which reads the name and dates from the child
        // form.
        waitingButton.setWaitingTask(new SaveTravelTask(travelFragment));
    }

    /**
     * Called by SaveTravelTask and by the delete task after success, closing the dialog together
     * with its child form.
     */
    @Override
    public final void hide() {
        dismiss();
    }

    @Override
    public final void setVisible(boolean visible) {
    }
}
