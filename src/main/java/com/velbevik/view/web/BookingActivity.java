/*
 * Booking variant of the web screen with its own layout and WebViewClient, which loads links in
 * place. It adds share, transport-info and arrow controls, and the arrows drive the WebView
 * history. Back finishes instead of walking history, and settings keys combine the class name with
 * AppSettings2.appName.
 */
package com.velbevik.view.web;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.TitledItem;
import com.velbevik.view.component.navigation.ListNavigator;
import com.tahiti.R;

/**
 * This activity contains a WebView which is used to load web pages.
 */
public class BookingActivity extends BaseWebViewActivity implements TitledItem {

	private  PictureNavigator pictureNavigator;

	@Override
	public final void initGeneratedState(final Bundle savedInstanceState)
	{
		super.initGeneratedState(savedInstanceState);
		final Intent intent = getIntent();
		// A NOTIFICATION_ID extra other than -1 cancels that notification when the screen opens.
		if(intent!=null && intent.getIntExtra("NOTIFICATION_ID", -1)!=-1)
		{
			NotificationHelper.cancelById(getApplicationContext(), intent.getIntExtra("NOTIFICATION_ID", -1));
		}
		final View shareBtn = findViewById(R.id.shareEmailBtn);
		shareBtn.setOnClickListener(new ShareClickListener(BookingActivity.this));
		final RelativeLayout previousPictureRL = findViewById(R.id.previousPictureRL);
		final RelativeLayout nextPictureRL = findViewById(R.id.nextPictureRL);
		// Built after super.initGeneratedState, so webView already exists when the constructor
		// styles the arrows.
		pictureNavigator = new PictureNavigator(previousPictureRL,nextPictureRL);
		final View rv = findViewById(R.id.copyTravelInfoBtn);
		final Intent i = getIntent();
		if(i.getBooleanExtra("SHOW_CP_T_C", false))
		{
			rv.setVisibility(View.VISIBLE);
			rv.setOnClickListener(new TransportInfoClickListener(BookingActivity.this));
		}
		else
		{
			rv.setVisibility(View.GONE);
		}
		// Message 145 is posted empty here and posted again with postMessageWithArg after every
		// finished page.
		postEmptyMessage(145);
	}

	@Override
	public void onDestroy()
	{
		// Runs the base teardown first, which destroys webView, then drops the navigator and the
		// client.
		super.onDestroy();
		pictureNavigator = null;
		if(webViewClient != null)
		{
			webViewClient = null;
		}
	}

	@Override
	public final String getMunicipalityKey()
	{
		return null;
	}

	/**
	 * Assigned at construction, so it is already set when the base initGeneratedState calls
	 * createWebViewClient. Link handling is the same as the base client. After each page it calls
	 * setItems(null, -1) on the navigator, loads a non-blank webview_javascript_key string as a
	 * URL and posts message 145, but it never clears history.
	 */
	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			return handleUrl(view, url);
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			if(isFinishing())
				return;
			if(pictureNavigator!=null)
				pictureNavigator.setItems(null, -1);
			if(webView!=null)
			{
				final Intent data = getIntent();
				if(data!=null)
				{
					final String javascript = data.getStringExtra("webview_javascript_key");
					if(!TextUtils2.isBlank(javascript))
					{
						webView.loadUrl(javascript);
					}
				}
			}
			postMessageWithArg(145);
		}

	};

	@Override
	public final void exitFlow()
	{
		finish();
		return;
	}

	@Override
	protected final WebViewClient createWebViewClient()
	{
		return webViewClient;
	}

	/**
	 * Returns a key scoped by class name and AppSettings2.appName, not an image URL. AppSettings2.init
	 * must run before appName is read.
	 */
	@Override
	public final String getCurrentSubjectKey()
	{
		final String name = getClass().getName();
		AppSettings2.init(getApplicationContext());
		// For example, with appName "guide" this yields
		// KY_CURRENT_SUBJECT_com.velbevik.view.web.BookingActivity_guide.
		return "KY_CURRENT_SUBJECT_" + name + "_" + AppSettings2.appName;
	}

	@Override
	public final String getPositionKey() {
		final String name = getClass().getName();
		AppSettings2.init(getApplicationContext());
		// Same key scheme as getCurrentSubjectKey, with a different prefix.
		return "CURRENT_POSITION_POI_" + name + "_" + AppSettings2.appName;
	}

	@Override
	protected final int getLayoutId()
	{
		return R.layout.guide_booking_web_view_activity;
	}

	@Override
	public final String getCategoryKey()
	{
		return null;
	}

	/**
	 * Maps the two arrows onto WebView history in reverse: the previous arrow goes forward and the
	 * next arrow goes back, each only when that move is possible.
	 */
	final class PictureNavigator extends ListNavigator<String>
	{

		public PictureNavigator(final View prev, final View next)
		{
			super(prev, next);
			stylePrevArrow(prevView, false);
			styleNextArrow(nextView, false);
		}

		@Override
		public final void onPreviousSelected()
		{
			if(webView == null)
				return;
			if(webView.canGoForward())
				webView.goForward();
		}

		@Override
		public final void onNextSelected()
		{
			if(webView == null)
				return;
			if(webView.canGoBack())
				webView.goBack();
		}

		@Override
		public final void stylePrevArrow(final View v, final boolean change)
		{
			if(webView == null)
				return;
			// Enabled state follows canGoForward; for a group view the inner nextPictureIV is
			// toggled as well as the group itself, and the change flag is not used.
			final boolean enabled = webView.canGoForward();
			if(enabled)
			{
				if(v instanceof ViewGroup)
				{
					v.findViewById(R.id.nextPictureIV).setEnabled(true);
				}
				else
				{
					v.setEnabled(true);
				}
			}
			else
			{
				if(v instanceof ViewGroup)
				{
					v.findViewById(R.id.nextPictureIV).setEnabled(false);
				}
				else
				{
					v.setEnabled(false);
				}
			}
			v.setEnabled(enabled);
		}

		@Override
		public final void styleNextArrow(final View v, final boolean change)
		{
			if(webView == null)
				return;
			// Mirrors stylePrevArrow, using canGoBack and the inner previousPictureIV.
			final boolean enabled = webView.canGoBack();
			if(enabled)
			{
				if(v instanceof ViewGroup)
				{
					v.findViewById(R.id.previousPictureIV).setEnabled(true);
				}
				else
				{
					v.setEnabled(true);
				}
			}
			else
			{
				if(v instanceof ViewGroup)
				{
					v.findViewById(R.id.previousPictureIV).setEnabled(false);
				}
				else
				{
					v.setEnabled(false);
				}
			}
			v.setEnabled(enabled);
		}

	}
}
