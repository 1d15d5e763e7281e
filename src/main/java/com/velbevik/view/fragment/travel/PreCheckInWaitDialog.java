/*
 * Full-screen dialog that tells the user how many hours before departure flight check-in becomes
 * available. show removes any dialog already under the shared tag, then passes the hour count
 * through fragment arguments. onCreate reads the count back into the field, and onViewCreated
 * wires the back button to dismiss and formats the message with it.
 */
package com.velbevik.view.fragment.travel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.fragment.dialog.DialogHelper;

import com.tahiti.R;

public class PreCheckInWaitDialog extends DialogHelper {
    /**
     * 24 is the fallback when no argument arrives, the same default AirlineCheckInLinks uses for
     * the pre-check-in time.
     */
    private int preCheckingTime = 24;

    public static void show(int preCheckingTime, FragmentManager fragmentManager) {
        try {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            String tag = "vtwocd";
            Fragment prev = fragmentManager.findFragmentByTag(tag);
            if (prev != null) {
                ft.remove(prev);
            }
            // Committing the removal before showing keeps at most one instance under the tag; an
            // exception here is only logged, so the new dialog is still shown.
            ft.commit();
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        PreCheckInWaitDialog f = new PreCheckInWaitDialog();
        // 0 is DialogFragment.STYLE_NORMAL, keeping the standard frame while the full-screen theme
        // sets the look.
        int style = 0;
        int theme = R.style.Theme_Mtrip_Dialog_FullScreen;
        f.setStyle(style, theme);

        Bundle args = new Bundle();
        // Arguments survive fragment recreation, unlike a field set directly, so the count is
        // restored after a configuration change.
        args.putInt("preCheckingTime", preCheckingTime);
        f.setArguments(args);
        f.show(fragmentManager, "vtwocd");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key yields 24 again, so the message never shows a zero count from absent data.
        if (this.getArguments() != null)
            preCheckingTime = this.getArguments().getInt("preCheckingTime", 24);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.voyage_transport_wait_online_checking, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new DismissDialogClickListener(this));
        TextView messageTV = view.findViewById(R.id.messageTV);
        // The count is turned into a string and substituted into the resource text; e.g. 24 yields
        // a message built around "24".
        messageTV.setText(getString(R.string.Flight_check_in_is_available_STRING_hours_before_departure, "" + preCheckingTime));
    }
}
