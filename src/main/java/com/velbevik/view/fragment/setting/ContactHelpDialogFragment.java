/*
 * Shows a help dialog with a close icon and a call button, and wires each to a listener that is
 * handed this fragment. When the activity is created, it records a screen view under the name
 * "Contact-Help". callEmergencyNumber builds a "tel:" URI from a string resource and passes it,
 * with the fragment's context, to the shared dial helper.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.CommonUtils;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class ContactHelpDialogFragment extends DialogHelper {
    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contact_help_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Both listeners keep a reference to this fragment, so they act on the instance whose view
        // created them.
        view.findViewById(R.id.closeIcon).setOnClickListener(new ContactHelpCloseListener(this));
        view.findViewById(R.id.callBtn).setOnClickListener(new ContactHelpCallListener(this));

    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getContext();
        AnalyticsReporter.trackScreen("Contact-Help");
    }

    // Opens the emergency phone number as a "tel:" URI
    static void callEmergencyNumber(final ContactHelpDialogFragment fragment) {
        // The number comes from a string resource, so changing it needs no code change; the "tel:"
        // prefix is added here.
        CommonUtils.dialNumber("tel:" + fragment.getString(R.string.emergency_phone_call), fragment.getContext());
    }
}
