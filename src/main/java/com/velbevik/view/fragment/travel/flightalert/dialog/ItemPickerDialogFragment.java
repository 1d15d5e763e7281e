package com.velbevik.view.fragment.travel.flightalert.dialog;

import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.dialog.DialogHelper;

/**
 * Opens the system picker of contact emails for the parent fragment, under request code 23, and
 * closes at once. The parent keeps the row position and reads the picked contact in
 * onActivityResult.
 */
public class ItemPickerDialogFragment extends DialogFragment {

    public static final int REQUEST_PICK_CONTACT = 23;

    public static void show(FragmentManager fragmentManager, int adapterItemPosition) {
        DialogHelper.presentFragment(fragmentManager, ItemPickerDialogFragment.class.toString());
        new ItemPickerDialogFragment().show(fragmentManager, ItemPickerDialogFragment.class.toString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && getParentFragment() != null) {
            try {
                getParentFragment().startActivityForResult(
                        new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Email.CONTENT_URI), REQUEST_PICK_CONTACT);
            } catch (Exception e) {
                ExceptionReporter.logException(e, false);
            }
        }
        dismissAllowingStateLoss();
    }
}
