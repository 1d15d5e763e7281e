/*
 * Shows a dialog whose back button dismisses it and whose body hosts one MorePanelFragment in a
 * child container. The panel is looked up by tag first, so an instance restored by the child
 * fragment manager is reused rather than added twice. A newly made panel receives this dialog's
 * own arguments.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class MoreSettingsDialogFragment extends DialogHelper {
    public MoreSettingsDialogFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_st_setting_dialog, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new MoreSettingsDismissListener(this));

        final FragmentManager manager = getChildFragmentManager();
        final FragmentTransaction trans = manager.beginTransaction();
        // The tag is the class's toString(), which includes the "class " prefix, and the add below
        // must use the same string for the lookup to find it.
        Fragment fragment = manager.findFragmentByTag(MorePanelFragment.class.toString());

        if (fragment == null) {
            fragment = new MorePanelFragment();
            fragment.setArguments(getArguments());
        }

        if (!fragment.isAdded()) {
            trans.add(R.id.fragment_container_setting, fragment, MorePanelFragment.class.toString());
        } else {
            trans.show(fragment);
        }

        trans.commit();
        // Running the transaction now, rather than later, means the panel is attached when
        // onViewCreated returns.
        manager.executePendingTransactions();
    }
}
