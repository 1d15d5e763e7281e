/*
 * Web screen with its own layout, whose back action walks WebView history while the view is
 * focused. Otherwise it deletes the URL-mode temp file and opens the exploration map rather than
 * only finishing.
 */
package com.velbevik.view.web;

import android.app.Activity;
import android.content.Intent;

import com.velbevik.ActivityNavigator;
import com.tahiti.R;

import java.io.File;

public class InfoTabWebViewActivity extends BaseWebViewActivity
{

	@Override
	public final void exitFlow()
	{
		if(webView.isFocused() && webView.canGoBack())
		{
			webView.goBack();
		}
		else
		{
			final Intent i = getIntent();
			if(i != null && i.getBooleanExtra("is_load_web_view_key", false))
			{
				final File tempFile = new File(i.getStringExtra("url_web_view_key"));
				tempFile.delete();
			}
			ActivityNavigator.openExplorationMap((Activity) this);
		}
	}

	@Override
	protected final int getLayoutId()
	{
		return R.layout.info_tab_web_view_activity;
	}

}
