/*
 * Full-screen dialog that hosts ArticleListFragment under a title and sends every back action
 * through it first. launch packs the title, root id, mode and parent intent into the arguments,
 * which the dialog passes unchanged to the list. Both the system back and the on-screen back
 * button ask the list to step up a level, and the dialog closes only when the list does not
 * consume the press.
 */
package com.velbevik.view.fragment.guide;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.MtripBaseFragment;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class ArticleSearchDialog extends DialogHelper {

    public static void launch(
            final String title, final String facebookSession, final Intent parentIntent,
            final int mode, final FragmentManager fragmentManager) {
        // The class's toString form serves as the fragment tag here and in show below.
        presentFragment(fragmentManager, ArticleSearchDialog.class.toString());

        final ArticleSearchDialog dialog = new ArticleSearchDialog();
        dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        final Bundle args = new Bundle();
        args.putString("title_key", title);
        args.putString("facebook-session-2", facebookSession);
        args.putInt("MODE_KEY", mode);
        args.putParcelable("KY_PARENT_INTENT", parentIntent);
        dialog.setArguments(args);

        dialog.show(fragmentManager, ArticleSearchDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public final void onBackPressed() {
                // System back goes to the list first; when the list consumes it the dialog stays
                // open.
                final Fragment fragment = getChildFragmentManager().findFragmentByTag(ArticleListFragment.class.toString());
                if (fragment instanceof MtripBaseFragment.Host && ((MtripBaseFragment.Host) fragment).handleBackPressed()) {
                    return;
                }

                super.onBackPressed();
            }
        };
        dialog.setCancelable(true);
        // requestFeature must come before any content is set on the window, so it is called here
        // while the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Transparent window background, so only the inflated layout draws.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_tree_article_list_dialog, container, false);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.titleDescription)).setText(getArguments().getString("title_key"));
        view.findViewById(R.id.backBtn).setOnClickListener(v -> closeUnlessHandled());
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final FragmentManager childFragmentManager = getChildFragmentManager();
        // Adds the list only when the tag is absent, so a recreated dialog keeps its restored
        // child instead of adding a second one.
        if (childFragmentManager.findFragmentByTag(ArticleListFragment.class.toString()) == null) {
            final ArticleListFragment fragment = new ArticleListFragment();
            childFragmentManager.beginTransaction().replace(R.id.search_article_container, fragment, ArticleListFragment.class.toString()).commit();
            // The list gets the dialog's own arguments and so reads the same facebook-session-2
            // root; they are set before the asynchronous commit runs.
            fragment.setArguments(getArguments());
        }
    }

    // Lets the article list step back a level first; closes only when it has nothing to go back to.
    void closeUnlessHandled() {
        final Fragment fragment = getChildFragmentManager().findFragmentByTag(ArticleListFragment.class.toString());
        if (!(fragment instanceof MtripBaseFragment.Host) || !((MtripBaseFragment.Host) fragment).handleBackPressed()) {
            dismiss();
        }
    }
}
