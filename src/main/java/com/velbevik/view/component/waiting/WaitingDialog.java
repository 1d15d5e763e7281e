/*
 * Shows and removes one busy-indicator dialog fragment, found again by a tag made from the class.
 * showWaiting first removes any dialog under that tag, then passes the layout choice as the
 * "param1" argument; onCreate reads it back and onCreateView inflates a layout from it.
 */
package com.velbevik.view.component.waiting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.tahiti.R;

/**
 * Busy indicator dialog. The "param1" argument selects its layout.
 */
public class WaitingDialog extends BaseDialogFragment {

    /**
     * Read from the arguments in onCreate; stays 0 when no arguments were set.
     */
    private int layoutVariant;

    public static void showWaiting(FragmentManager manager, int layoutVariant) {
        // Clears any dialog still registered under the same tag before a new one is added.
        hideWaiting(manager);

        WaitingDialog dialog = new WaitingDialog();
        dialog.setStyle(STYLE_NO_TITLE, 0);
        Bundle arguments = new Bundle();
        arguments.putInt("param1", layoutVariant);
        dialog.setArguments(arguments);
        dialog.show(manager, WaitingDialog.class.toString());
    }

    public static void hideWaiting(FragmentManager manager) {
        try {
            FragmentTransaction transaction = manager.beginTransaction();
            Fragment existing = manager.findFragmentByTag(WaitingDialog.class.toString());
            if (existing != null) {
                transaction.remove(existing);
            }
            // Committing while allowing state loss lets this run after the host has saved its
            // state; any exception here is swallowed.
            transaction.commitAllowingStateLoss();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            layoutVariant = getArguments().getInt("param1");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only 145 gives the plain layout; any other value, including the default 0, gives the
        // layout with text.
        int layout = layoutVariant == 145 ? R.layout.popup_waiting : R.layout.popup_waiting_with_text;
        return inflater.inflate(layout, container);
    }
}
