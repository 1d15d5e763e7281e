/*
 * Full-screen dialog that hosts GeneralSettingsFragment in a child container and passes that
 * fragment's change notice upward. show() calls presentFragment with the class tag, then creates
 * and shows a new instance under the same tag. Log and progress calls go to the hosting
 * BaseMtripActivity. A log-out message id is the exception: it registers a login listener on that
 * activity instead. onSettingsChanged resets the title, then notifies the parent fragment if it
 * listens, and otherwise the activity.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class SettingsContainerFragment extends DialogHelper implements GeneralSettingsFragment.OnSettingsChangedListener {
    private TextView titleView;

    public SettingsContainerFragment() {
    }

    public static void show(final FragmentManager fragmentManager) {
        presentFragment(fragmentManager, SettingsContainerFragment.class.toString());

        final SettingsContainerFragment dialog = new SettingsContainerFragment();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        dialog.setArguments(new Bundle());
        dialog.show(fragmentManager, SettingsContainerFragment.class.toString());
    }

    @Override
    public final void logInfo(final int messageId, final String message, final Object logCode) {
        // getActivity() is cast without a check, so these relays require the fragment to be
        // attached to a BaseMtripActivity.
        if (messageId == R.string.Log_out_from_account) {
            ((BaseMtripActivity) getActivity()).registerLoginListener();
        } else {
            ((BaseMtripActivity) getActivity()).logInfo(messageId, message, logCode);
        }
    }

    @Override
    public final void logError(final int messageId, final String message, final Object logCode) {
        ((BaseMtripActivity) getActivity()).logError(messageId, message, logCode);
    }

    @Override
    public final void onProgress(final int progress) {
        ((BaseMtripActivity) getActivity()).onProgress(progress);
    }

    @Nullable
    @Override
    public View onCreateView(final LayoutInflater inflater, @Nullable final ViewGroup container, @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_container_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.findViewById(R.id.backBtn).setOnClickListener(new SettingsContainerDismissListener(this));

        // Looking the child up by tag first keeps a GeneralSettingsFragment restored by the child
        // manager from being added a second time.
        GeneralSettingsFragment settingsFragment = (GeneralSettingsFragment) getChildFragmentManager().findFragmentByTag(GeneralSettingsFragment.class.toString());

        if (settingsFragment == null) {
            final FragmentTransaction trans = getChildFragmentManager().beginTransaction();
            trans.add(R.id.fragment_container_general_settings, new GeneralSettingsFragment(), GeneralSettingsFragment.class.toString());
            trans.commit();
        }

        titleView = view.findViewById(R.id.titleDescriptionTV);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // With the field cleared, a late onSettingsChanged skips the title update instead of
        // touching a destroyed view.
        titleView = null;
    }

    @Override
    public final void onSettingsChanged() {
        if (titleView != null) {
            titleView.setText(R.string.Settings);
        }

        // The parent fragment takes priority. If neither the parent nor the activity implements
        // the listener, the notice goes no further.
        if (getParentFragment() instanceof GeneralSettingsFragment.OnSettingsChangedListener) {
            ((GeneralSettingsFragment.OnSettingsChangedListener) getParentFragment()).onSettingsChanged();
        } else if (getActivity() instanceof GeneralSettingsFragment.OnSettingsChangedListener) {
            ((GeneralSettingsFragment.OnSettingsChangedListener) getActivity()).onSettingsChanged();
        }
    }
}
