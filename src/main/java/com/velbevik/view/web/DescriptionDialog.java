package com.velbevik.view.web;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.tahiti.R;

/**
 * Dialog only displaying a description.
 */
public class DescriptionDialog extends BaseWebViewDialog
{
	/**
	 * Builds and shows the dialog.
	 * 
	 * @param title
	 *            Title of the dialog.
	 * @param data
	 *            Description data.
	 * @param fragmentManager
	 *            Manager with which to associate the dialog.
	 */
	public static void showDescription(final String title,
			final String data, FragmentManager fragmentManager)
	{
		String tag = DescriptionDialog.class.toString() + "-1";
		DialogHelper.presentFragment(fragmentManager,tag);

		DescriptionDialog box = new DescriptionDialog();
		box.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		box.setArguments(createArguments(-1, null, false, data, title, true, -18, null, false, -1, false, false, null, true, false, false));
		box.show(fragmentManager, tag);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		this.getContext();
		final String screenName = "Description";

		// Log the view screen
		AnalyticsReporter.logActivityView(screenName);
	}
	
	@Override
	protected final int getLayoutResId()
	{
		return R.layout.web_view_description_activity;
	}
}
