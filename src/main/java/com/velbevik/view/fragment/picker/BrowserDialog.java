/*
 * Shows a back-list browser as a borderless, title-less dialog. The view is inflated from a
 * layout, and one GuideBrowserBackListFragment child is placed into its container with the
 * dialog's own arguments passed through unchanged. A transport view is reported once the activity
 * exists.
 */
package com.velbevik.view.fragment.picker;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.fragment.browse.GuideBrowserBackListFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class BrowserDialog
    extends DialogHelper {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.guide_browser_list_activity_new, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        FragmentManager fm = getChildFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The child is looked up by its tag first, so a child restored after recreation is reused
        // instead of a second copy being stacked in the container.
        Fragment browserFragment = fm.findFragmentByTag(GuideBrowserBackListFragment.class.toString());
        if (browserFragment == null) {
            browserFragment = new GuideBrowserBackListFragment();
            browserFragment.setArguments(getArguments());
        }

        // A child that is already added is only shown; a new one is added under the same tag the
        // lookup uses.
        if (!browserFragment.isAdded()) {
            ft.add(R.id.fragment_browser_container, browserFragment, GuideBrowserBackListFragment.class.toString());
        } else {
            ft.show(browserFragment);
        }

        ft.commit();
        // Running the pending transactions at once attaches the child before this method returns
        // instead of on a later pass.
        fm.executePendingTransactions();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AnalyticsReporter.logTransportView("Browser-dialog");
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public final void onBackPressed() {
                // Back press dismisses directly, rather than going through the dialog's cancel
                // path.
                dismiss();
            };
        };
        dialog.setCancelable(true);
        // The title feature has to be requested before the window gets any content, so it is set
        // here while the dialog is still being built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Color value 0 is fully transparent, so only the inflated layout shows.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
