/*
 * In-app browser built on the base web screen. Its own client loads other links in the same
 * WebView, finishes on close and guide-code renew links, and opens PDFs. Toolbar buttons share the
 * URL, copy transport info, open the URL in a custom tab and step through history with the arrows.
 * Intent extras decide which buttons show and whether the bars are hidden, and back simply
 * finishes.
 */
package com.velbevik.view.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.velbevik.ActivityNavigator;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.navigation.ListNavigator;
import com.velbevik.view.fragment.contact.CopyInfoDialog;
import com.tahiti.R;

public class InternalWebViewActivity extends BaseWebViewActivity {

	private  PictureNavigator pictureNavigator;

	@Override
	public final void exitFlow() {
		finish();
	}

	@Override
	public void onDestroy()
	{
		// Unlike BookingActivity, the navigator and client are dropped before the base teardown
		// destroys the WebView.
		pictureNavigator = null;
		if(webViewClient != null)
		{
			webViewClient = null;
		}
		super.onDestroy();
	}

	@Override
	public final void initGeneratedState(final Bundle savedInstanceState)
	{
		super.initGeneratedState(savedInstanceState);
		final RelativeLayout previousPictureRL = findViewById(R.id.previousPictureRL);
		final RelativeLayout nextPictureRL = findViewById(R.id.nextPictureRL);
		pictureNavigator = new PictureNavigator(previousPictureRL,nextPictureRL);
		findViewById(R.id.openInWebViewBtn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				openInExternalApp();
			}
		});
		final View sharebtn = findViewById(R.id.shareBtn);
		// HAS_SHARE_FEATURE shows the share button, which sends url_web_view_key as plain text
		// through a chooser, and also hides the open-in-browser button further down.
		final boolean share = getIntent().getBooleanExtra("HAS_SHARE_FEATURE", false);
		if(share)
		{
			sharebtn.setVisibility(View.VISIBLE);
			sharebtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.setType("text/plain");
					sendIntent.putExtra(Intent.EXTRA_TEXT, getIntent().getStringExtra("url_web_view_key"));
					ShareHelper.startChooser(sendIntent, InternalWebViewActivity.this);
				}
			});
		}
		else
		{
			sharebtn.setVisibility(View.GONE);
		}
		final View rv = findViewById(R.id.copyTravelInfoBtn);
		final Intent i = getIntent();
		if(i.getBooleanExtra("SHOW_CP_T_C", false))
		{
			rv.setVisibility(View.VISIBLE);
			rv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// TRANSPORT_ID falls back to -1 when absent and is passed on unchanged.
					CopyInfoDialog.showForTransport(getIntent().getIntExtra("TRANSPORT_ID", -1), getSupportFragmentManager());
				}
			});
		}
		else
		{
			rv.setVisibility(View.GONE);
		}
		// Unlike BookingActivity, message 145 is posted up front only in URL mode; onPageFinished
		// posts it with an argument after every page.
		if(i.getBooleanExtra("is_load_web_view_key", false))
			postEmptyMessage(145);
		View btn = findViewById(R.id.openInBrowserBtn);
		if(share)
		{
			btn.setVisibility(View.GONE);
		}
		else
		{
			// ALL_EXT_B defaults to true. When it is false the button is made INVISIBLE and keeps
			// its place, whereas the share case uses GONE and frees the space.
			final boolean allowExternalBrowser = i.getBooleanExtra("ALL_EXT_B", true);
			if(allowExternalBrowser)
			{
				btn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						openInExternalApp();
					}
				});
			}
			else
			{
				btn.setVisibility(View.INVISIBLE);
			}
		}
		// WEB_VIEW_REMOVE_TOP_BOTTOM_BAR hides both the share toolbar and the top bar; the layout
		// must contain both ids.
		boolean removeBars = i.getBooleanExtra("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false);
		if(removeBars)
		{
			findViewById(R.id.shareToolBarRL).setVisibility(View.GONE);
			findViewById(R.id.top_bar_layout).setVisibility(View.GONE);
		}
	}

	WebViewClient webViewClient = new WebViewClient() {
		@Override
		public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
			if(!TextUtils2.isBlank(url))
			{
				// Compared ignoring case, unlike the prefix and .pdf checks, which are
				// case-sensitive.
				if("luxe://notification/close".equalsIgnoreCase(url))
				{
					finish();
					return true;
				}
				else if(url.startsWith("luxe://renew/guide_code/"))
				{
					if(!TextUtils2.isBlank(url.replace("luxe://renew/guide_code/", "")))
					{
						setResult(Activity.RESULT_OK);
						finish();
					}
					return true;
				}
				else if(url.endsWith(".pdf"))//open pdf file
				{
					DocumentHelper.downloadAndOpenPdf(url, InternalWebViewActivity.this);
					return true;
				}
			}
			view.loadUrl(url);
			return true;
		}

		@Override
		public final void onPageFinished(final WebView view, final String url) {
			super.onPageFinished(view, url);
			if(isFinishing())
				return;
			// After each page the navigator gets no items, a non-blank webview_javascript_key
			// string is loaded as a URL, and message 145 is posted; nothing runs once the activity
			// is finishing.
			if(pictureNavigator!=null)
				pictureNavigator.setItems(null, -1);
			final  Intent data = getIntent();
			if(data!=null)
			{
				final String javascript = data.getStringExtra("webview_javascript_key");
				if(!TextUtils2.isBlank(javascript))
				{
					webView.loadUrl(javascript);
				}
			}
			
			postMessageWithArg(145);
		}
	};
	/**
	 * Both openInWebViewBtn and openInBrowserBtn call this, and they ignore the returned
	 * openCustomTab result.
	 */
	final boolean openInExternalApp()
	{
		return ActivityNavigator.openCustomTab(getIntent().getStringExtra("url_web_view_key"), this);
	}

	@Override
	protected final WebViewClient createWebViewClient() {
		return webViewClient;
	}

	@Override
	protected final int getLayoutId()
	{
		return R.layout.internal_web_view_activity;
	}

	/**
	 * Same reversed mapping as BookingActivity's navigator: previous goes forward, next goes back,
	 * and arrows are enabled from canGoForward and canGoBack.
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
					InternalWebViewActivity.this.findViewById(R.id.nextPictureIV).setEnabled(false);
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
