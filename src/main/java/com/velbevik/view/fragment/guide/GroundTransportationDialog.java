/*
 * Shows a dialog that hosts an AutoReplyFragment, passing a fixed integer key and a
 * caller-supplied string through the dialog's arguments. The static entry point builds the
 * argument bundle. onViewCreated hands that same bundle to the child fragment, which reads it to
 * load its list.
 */
package com.velbevik.view.fragment.guide;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class GroundTransportationDialog extends DialogHelper {

    public static void showGroundTransportation(String key, final FragmentManager fm) {
        // Uses the same class-name tag that show registers the dialog under below.
        presentFragment(fm, GroundTransportationDialog.class.toString());
        GroundTransportationDialog dialog = new GroundTransportationDialog();

        Bundle args = new Bundle();
        args.putInt("AR_KEY", 41);
        args.putString("AR_KEY2", key);
        args.putBoolean("auto_repl_bl", true);
        dialog.setArguments(args);

        dialog.show(fm, GroundTransportationDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.ground_transportation_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        AutoReplyFragment fragment = (AutoReplyFragment) getChildFragmentManager()
                .findFragmentByTag(AutoReplyFragment.class.toString());
        // The child is looked up by tag first, so a fragment restored after recreation (for
        // example after rotation) is reused instead of a second copy being added to the container.
        if (fragment == null) {
            final FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            fragment = new AutoReplyFragment();
            fragment.setArguments(getArguments());
            transaction.add(
                    R.id.fragment_container,
                    fragment, AutoReplyFragment.class.toString());
            transaction.commit();
        }
    }
}
