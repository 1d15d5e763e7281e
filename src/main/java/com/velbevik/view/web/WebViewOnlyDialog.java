package com.velbevik.view.web;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

/**
 * Dialog only displaying a WebView.
 */
public class WebViewOnlyDialog extends BaseWebViewDialog
{
	/**
	 * Builds and shows the dialog.
	 * 
	 * @param url
	 *            URL to load.
	 * @param fragmentManager
	 *            Manager with which to associate the dialog.
	 */
	public static void showWebView(final String url,
			FragmentManager fragmentManager)
	{
		String tag = WebViewOnlyDialog.class.toString() + "-1";
		DialogHelper.presentFragment(fragmentManager,tag);

		WebViewOnlyDialog box = new WebViewOnlyDialog();
		box.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		box.setArguments(createArguments(-1, url, true, null, null, false, -18, null, false, -1, false, false, null, true, false, false));
		tag = WebViewOnlyDialog.class.toString() + "-1";
		box.show(fragmentManager, tag);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		this.getContext();
		final String screenName = "WebViewOnlyDialog";

		// Log the view screen
		AnalyticsReporter.logActivityView(screenName);
	}
	
	@Override
	protected final int getLayoutResId()
	{
		return R.layout.web_view_only_dialog;
	}
}
