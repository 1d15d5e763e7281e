/*
 * Full-screen dialog that shows a title and embeds a SearchArticleFragment for browsing guide
 * articles. showGuideInfo packs the title, data key, mode and two flags into the arguments, and
 * the same bundle is later given to the child fragment. Both the system back key and the on-screen
 * back button offer the press to the child first through its Host interface. This lets the child
 * step back within its own list before the dialog closes.
 */
package com.velbevik.view.fragment.guide;

import android.app.Dialog;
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

public class GuideInfoDialog extends DialogHelper {

    public static void showGuideInfo(FragmentManager fm, String title, String key, boolean backToMore,
            int mode, boolean byCity) {
        presentFragment(fm, GuideInfoDialog.class.toString());
        GuideInfoDialog dialog = new GuideInfoDialog();
        // Style 0 is DialogFragment.STYLE_NORMAL; only the theme is overridden, to the full-screen
        // one.
        dialog.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();

        args.putString("title_key", title);
        args.putString("KY_DATA", key);
        args.putInt("MODE_KEY", mode);
        args.putBoolean("KEY_BACK_TO_MORE", backToMore);
        args.putBoolean("KEY_FILTER_BY_CITY", byCity);
        dialog.setArguments(args);

        dialog.show(fm, GuideInfoDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Anonymous subclass so the system back key can be routed to the child fragment, found by
        // the same tag that onActivityCreated adds it under.
        Dialog dialog = new Dialog(getActivity(), getTheme()) {

            @Override
            public final void onBackPressed() {
                Fragment fragment = getChildFragmentManager()
                        .findFragmentByTag(SearchArticleFragment.class.toString());
                if (fragment instanceof MtripBaseFragment.Host) {
                    if (((MtripBaseFragment.Host) fragment).handleBackPressed()) {
                        return;
                    }
                }
                super.onBackPressed();
            }
        };

        dialog.setCancelable(true);
        // requestFeature must run before any content is set or it throws. The transparent
        // background lets the inflated layout draw its own frame.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_general_info_panel_list_activity_guide_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ((TextView) view.findViewById(R.id.titleDescription))
                .setText(getArguments().getString("title_key"));

        view.findViewById(R.id.backBtn).setOnClickListener(new BackClickListener(this));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        FragmentManager fm = getChildFragmentManager();
        Fragment fragment = fm.findFragmentByTag(SearchArticleFragment.class
                .toString());
        // The child is added only when no tagged fragment exists, so a recreated dialog keeps the
        // restored child and its state.
        if (fragment == null) {
            SearchArticleFragment searchFragment = new SearchArticleFragment();
            fm.beginTransaction().replace(R.id.search_article_container, searchFragment,
                    SearchArticleFragment.class.toString()).commit();
            searchFragment.setArguments(getArguments());
        }
    }
}
