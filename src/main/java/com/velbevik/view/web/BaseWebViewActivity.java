/*
 * Hosts one WebView built by HtmlHelper and fills it from the launching Intent in one of two
 * modes. With is_load_web_view_key set, it loads url_web_view_key directly, optionally with extra
 * headers. Otherwise it builds HTML from data_web_view_key on a background task and loads it with
 * that URL as the base. Subclasses change the layout through getLayoutId, link handling through
 * createWebViewClient and back navigation through exitFlow. The shared webView field is nulled in
 * onDestroy, so later callbacks test it before use.
 */
package com.velbevik.view.web;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.model.Picture;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

import java.io.File;
import java.util.HashMap;

/**
 * This activity contains a WebView which is used to load web pages.
 */
public abstract class BaseWebViewActivity extends BaseMtripActivity {

	protected WebView webView;
	private LinearLayout container;

	/**
	 * Read only in onPageFinished, where a true value clears the history once and resets itself.
	 */
	private boolean clearHistoryPending = false;

	@Override
	public void exitFlow() {
		try{
			// Steps back only inside the page history; an about:blank current page counts as
			// having no history, so the activity closes instead.
			if(webView.isFocused() && webView.canGoBack() && !"about:blank".equalsIgnoreCase( webView.getUrl()))
			{
				webView.goBack();
				WebBackForwardList wbl = webView.copyBackForwardList();
				if(wbl.getSize()>0)
				{
					// After stepping back to the first entry, restart() runs when the activity was
					// not opened in URL mode, or when that first entry is about:blank.
					if(wbl.getCurrentIndex()<=0)//we are back to the first page
					{
						final Intent intent = getIntent();
						if((intent != null && !intent.getBooleanExtra("is_load_web_view_key", false))
								|| "about:blank".equalsIgnoreCase(wbl.getItemAtIndex(0).getUrl()))
						{
							restart();
						}
					}
				}
			}
			else
			{
				deleteTempFileAndFinish();
			}
		} catch(final Exception ex)
		{
			// An error while walking history still closes the screen.
			ExceptionReporter.logException(ex, false);
			deleteTempFileAndFinish();
		}
	}

	/**
	 * In URL mode the URL extra is treated as a local file path, and that file is deleted before
	 * finishing; in HTML mode nothing is deleted.
	 */
	private void deleteTempFileAndFinish() {
		final Intent intent = getIntent();
		if(intent != null && intent.getBooleanExtra("is_load_web_view_key", false))
		{
			final File tempFile = new File(intent.getStringExtra("url_web_view_key"));
			tempFile.delete();
		}
		finish();
	}
	
	 @Override
    public void onDestroy() 
    { 
		if(webView!=null)
    	{
			// The WebView is torn down before the container drops its children, and the field is
			// nulled so pending page and background callbacks skip it.
			HtmlHelper.destroyWebView(webView);
	    	webView = null;
    	}
    	if(container!=null)
    	{
    		container.removeAllViews();
        	container = null;
    	}
        getIntent().removeExtra("data_web_view_key");
        super.onDestroy();
    }

	@Override
	public void initGeneratedState(final Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		getClass().getName();
		// The layout must be set first, because every findViewById below depends on it; it must
		// hold topNavigationBarLL when show_best_app is set, and webviewLL in every case.
		setContentView(getLayoutId());
		final Intent data = getIntent();
		final boolean isBestApp = data.getBooleanExtra("show_best_app", false);
		final View closePub = findViewById(R.id.closePub);
		// For show_best_app, the top bar is hidden and KEY_PUB_COUNT is reset to 0. The close
		// button either finishes (KY_AUTO_CLOSE) or starts GuideActivity, and DelayedFinishTask
		// does the same after a delay.
		if(isBestApp)
		{
			getApplicationContext();
			AnalyticsReporter.logActivityView("ads");
			AppSettings.getInstance(getApplicationContext()).putInt("KEY_PUB_COUNT", 0);
			findViewById(R.id.topNavigationBarLL).setVisibility(View.GONE);
			if(closePub!=null)
			{
				closePub.setVisibility(View.VISIBLE);
				closePub.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if(getIntent().getBooleanExtra("KY_AUTO_CLOSE", false))
						{
							finish();
							return;
						}
						ActivityNavigator.startActivityClass(GuideActivity.class, true, BaseWebViewActivity.this);
					}
				});
			}
			
		}
		else 
		{
			if(closePub!=null)
			{
				getApplicationContext();
				AnalyticsReporter.logActivityView("Web");
				closePub.setVisibility(View.GONE);
			}
		}
		final String title = data.getStringExtra("title_key");
		if(!TextUtils2.isBlank(title))
		{
			final View tv = findViewById(R.id.titleTV);
			if(tv!=null)
			{
				((TextView)tv ).setText(title);
			}
		}
		getClass().getName();
		final Intent intent = getIntent();
		final Boolean isLoadHTMLBasedOnUrl 	= intent.getBooleanExtra("is_load_web_view_key", false);
		// -18 marks that KW_VIEW_BKG was not supplied; any other int becomes the colour of both
		// the container and the WebView.
		final int backgroundColor = intent.getIntExtra("KW_VIEW_BKG", -18);
		final String dataString 	= intent.getStringExtra("data_web_view_key");
		final String urlToLoad 	= intent.getStringExtra("url_web_view_key");
		webView = HtmlHelper.createWebView(this);
		webView.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		webView.setWebViewClient(createWebViewClient());

		webView.setWebChromeClient(new android.webkit.WebChromeClient() {
			@Override
			public boolean onJsAlert(final WebView view, final String url, final String message, final android.webkit.JsResult result) {
				return false;
			}
		});

		HtmlHelper.configureWebView(webView);
		if(isLoadHTMLBasedOnUrl)
		{
			final Intent i = getIntent();
			// When present, WEB_VIEW_EXTRA_HEADER must be a serialized HashMap of header names to
			// values.
			final HashMap<String, String> optionalHeaders = (i != null ? (HashMap<String, String>)i.getSerializableExtra("WEB_VIEW_EXTRA_HEADER") : null);
			if(optionalHeaders != null)
				webView.loadUrl(urlToLoad, optionalHeaders);
			else
				webView.loadUrl(urlToLoad);
		}
		else//build the HTML page in the background then show it
		{
			AsyncRunner.runInBackground(new BackgroundTask()
			{
				@Override
				public final Object compute() throws Exception
				{
					return buildPageContent();
				}

				private String buildPageContent()
				{
					try
					{
						final Context context = getApplicationContext();
						// show_best_app_new defaults to true, so distance parameters are added
						// unless the caller turns them off; a failure there is only logged and
						// leaves otherParams empty.
						final boolean showBestApp = getIntent().getBooleanExtra("show_best_app_new", true);
						String otherParams = "";
						if(showBestApp)
						{
							try
							{
								otherParams = Picture.distanceToPoint(SuggestionDao.getInstance(getApplicationContext()));
							} catch(final Exception ex)
							{
								ExceptionReporter.logException(ex, false);
							}
						}
						return HtmlHelper.buildPageHtml(
								context, 
								dataString, 
								otherParams, 
								BaseWebViewActivity.this, 
								showBestApp);
					} catch(final Exception ex)
					{
						ExceptionReporter.logException(ex, false);
						return null;
					}
				}

				@Override
				public final void onResult(final Object result)
				{
					final String webPageHtml = (String)result;
					super.onResult(webPageHtml);
					// The result can arrive after the screen has closed, so loading is skipped
					// when it is finishing or onDestroy has already cleared webView.
					if(!isFinishing())
					{
						if(webView!=null)
							webView.loadDataWithBaseURL(urlToLoad, webPageHtml, "text/html", "utf-8", null);
					}
				}
			});
		}
		container = findViewById(R.id.webviewLL);
		if (backgroundColor != -18) {
			container.setBackgroundColor(backgroundColor);
			webView.setBackgroundColor(backgroundColor);
		}
		else
		{
			webView.setBackgroundColor(Color.WHITE);
			webView.setBackgroundResource(0);
		}
		container.addView(webView);
		if(isBestApp)
		{
			// The delay is in milliseconds, so 10000 gives the screen ten seconds before
			// DelayedFinishTask acts.
			new Handler().postDelayed(new DelayedFinishTask(this), 10000);
		}
	}

	/**
	 * Allow functionality overriding
	 */
	protected WebViewClient createWebViewClient() {
		// Subclasses return their own client instead. This default routes every link through
		// handleUrl. After each page it runs the one-time history clearing and, if not blank,
		// loads the webview_javascript_key string as a URL.
		return new WebViewClient() {
			@Override
			public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
				return handleUrl(view, url);
			}

			@Override
			public final void onPageFinished(final WebView view, final String url) {
				super.onPageFinished(view, url);
				if(isFinishing())
					return;
				
				if(clearHistoryPending)
				{
					clearHistoryPending = false;
					view.clearHistory();
				}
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
				
			}
		};
	}

	protected final boolean handleUrl(final WebView view, final String url) {
		try
		{
			if(url!=null && url.endsWith(".pdf"))//open pdf file
			{
				DocumentHelper.downloadAndOpenPdf(url, BaseWebViewActivity.this); 
			}
			else if(url != null && url.startsWith("tel:"))
			{
				CommonUtils.dialNumber(url, BaseWebViewActivity.this);
			}
			else if(url != null && url.contains("mailto"))
			{
				LifecycleHelper.startViewIntent(Intent.ACTION_SENDTO, Uri.parse(url), BaseWebViewActivity.this);
			}
			else if(BaseWebViewActivity.this instanceof BookingActivity)
			{
				view.loadUrl(url);
			}
			else
			{
				ActivityNavigator.showWebFragmentPlain("", url, false, getSupportFragmentManager());
			}
		} catch(final Exception ex)
		{
			ExceptionReporter.reportException(ex, true, " Can't launch " + url);
			return false;
		}
		return true;
	}

	protected int getLayoutId()
	{
		return R.layout.web_view_activity;
	}
}
