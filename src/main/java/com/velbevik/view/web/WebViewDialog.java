/*
 * Full-screen web dialog that loads a given URL under a title, with error reporting turned on.
 * newInstance passes its tag to DialogHelper.presentFragment, then shows a new instance under that
 * same tag.
 */
package com.velbevik.view.web;

import androidx.fragment.app.FragmentManager;

import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

public class WebViewDialog extends BaseWebViewDialog {


    @Override
    protected final boolean isErrorReportEnabled() {
        return true;
    }

    @Override
    protected final int getLayoutResId() {
        return R.layout.web_view_dialog;
    }

    public static WebViewDialog newInstance(String title, String url, String identifier, FragmentManager fragmentManager) {
        // Every instance shares this one tag, so presentFragment and show act on the same fragment
        // tag.
        String tag = WebViewDialog.class.toString() + "-1";
        DialogHelper.presentFragment(fragmentManager, tag);
        WebViewDialog fragment = new WebViewDialog();
        fragment.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        fragment.setArguments(createArguments(-1, title, false, url, identifier,
                false, -18, null, false,
                -1, false, true, null, false, false, true));
        fragment.show(fragmentManager, tag);
        return fragment;
    }


}
