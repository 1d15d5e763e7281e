/*
 * A full-screen dialog fragment that shows either a remote page loaded by URL or HTML built in the
 * background from supplied data. It is configured entirely through the argument bundle that
 * createArguments fills and showDialog attaches. onCreate reads the load mode before onCreateView
 * picks the layout, and onViewCreated reads the remaining keys to build the WebView, wire the bar
 * buttons and start loading. Pages that open new windows get child WebViews, which are stacked in
 * childWebViews and layered in the same container. The back key and the back button both go
 * through handleBack, which uses the shared historyCount kept by BaseWebViewClient to close
 * children or rewind history before dismissing.
 */
package com.velbevik.view.web;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.model.Picture;
import com.velbevik.permission.PermissionUtil;
import com.velbevik.share.ShareHelper;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.tools.ViewUtils;
import com.velbevik.util.UrlUtil;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.navigation.ListNavigator;
import com.velbevik.view.fragment.risk.RiskAlertDialog;
import com.velbevik.view.fragment.dialog.LocationAwareDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.dialog.DialogHelper;
import com.velbevik.view.fragment.contact.CopyInfoDialog;
import com.velbevik.view.travel.GuideLoadVoyageActivity;
import com.tahiti.R;

import java.util.HashMap;
import java.util.LinkedList;

public class BaseWebViewDialog extends LocationAwareDialog
{
	protected View loadingView;
	
	/**
	 * Number of history entries recorded by BaseWebViewClient while a page was loading. All
	 * clients of this dialog, main and child, share this one counter; handleBack steps back that
	 * many entries at once and resets it to zero.
	 */
	protected int historyCount;
	protected WebView webView;
	private FrameLayout webContainer;
	protected String url;
	/**
	 * True for a remote URL load, false for HTML built from the data argument. It is set in
	 * onCreate and read by getLayoutResId, so it must be set before onCreateView runs.
	 */
	private boolean loadWebView;
	/** Back and forward arrows of the web history. */
	NavigationController navController;

	/** Stack of {@link WebView}s that we have opened. */
	private LinkedList<WebView> childWebViews = new LinkedList<WebView>();

	/**
	 * Create the dialog with a url.
	 */
	public static void showUrl(int dialogId, String url,
			boolean skipWarning, boolean showFloattingShareBtn,
			boolean removeBodyPadding,
			FragmentManager fragmentManager)
	{

		// Always loads from the URL, with no title or data, and -18 as the background, which is
		// the value onViewCreated treats as no custom background.
		create(dialogId, null, url, true, null, false, -18, showFloattingShareBtn,false, removeBodyPadding,
				fragmentManager);
	}

	public static BaseWebViewDialog create(int dialogId, String title,
			String url, boolean loadweb, String data, boolean bestApp,
			int viewBkg, boolean bHasShareFeature, boolean bShowArticleBkg,
			boolean removeBodyPadding,
			FragmentManager fragmentManager)
	{
		// Passes -1 as the transport id, hides the copy-info button, injects no script or headers,
		// keeps the bars, and maps bShowArticleBkg to bkg and bHasShareFeature to hasShare.
		return showDialog(dialogId, url, loadweb, title, data, -1 /* id */,
				bestApp, viewBkg, false, bShowArticleBkg, bHasShareFeature,
				null, null, false, removeBodyPadding, true, fragmentManager);
	}
	
	/**
	 * Instance method to show the dialog.
	 * 
	 * @param showCTI shows copy travel information button
	 * @param removeTripBars Remove the top and bottom bars
	 */
	public static BaseWebViewDialog showDialog(int dialogId, String url,
			boolean loadWebView, String title, String data, int transportId, boolean showBestApp, int background,
			boolean showCTI, boolean bkg, boolean hasShare,
			String javascriptToInject, HashMap<String, String> headers, boolean removeTripBars, boolean removeBodyPadding, boolean fullscreen, FragmentManager fragmentManager)
	{
		// The tag includes dialogId, so dialogs with different ids get different tags;
		// presentFragment receives the same tag the new dialog is shown with.
		String tag = BaseWebViewDialog.class.toString() + dialogId;
		DialogHelper.presentFragment(fragmentManager,tag);

		BaseWebViewDialog box = new BaseWebViewDialog();
		box.setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
		
		// The argument order differs from this method's own, with data before title and bkg mapped
		// to showArticleBkg. forceDismiss is always true here, so handleBack dismisses the dialog
		// instead of finishing the activity when nothing is left to go back to.
		box.setArguments(createArguments(dialogId, url, loadWebView, data, title, showBestApp, background, javascriptToInject,
				showCTI, transportId, hasShare, removeTripBars, headers, true, bkg, removeBodyPadding));
		box.show(fragmentManager, tag);
		return box;
	}

	/**
	 * Create the bundle.
	 * 
	 * @param data
	 *            HTML data to display.
	 * @param title
	 *            Title to display.
	 * @return Bundle to pass to the dialog.
	 * @param showCPandTC shows or hides link
	 */
	public static Bundle createArguments(int dialogId, String url,
			boolean loadweb, String data, String title, boolean bestApp,
			int bkg, String javascriptToInject, boolean showCPandTC, int transportId,
			boolean hasShare, boolean removeTopBottomBar,
			HashMap<String, String> headers, boolean forceDismiss, boolean showArticleBkg,
			boolean removebodyPadding)
	{
		Bundle arguments = new Bundle();
		arguments.putInt("id", dialogId);
		arguments.putString("data_web_view_key", data);
		arguments.putString("url_web_view_key", url);
		arguments.putBoolean("is_load_web_view_key", loadweb);
		arguments.putString("title_key", title);
		arguments.putBoolean("show_best_app_new", bestApp);
		arguments.putInt("KW_VIEW_BKG", bkg);
		arguments.putString("webview_javascript_key", javascriptToInject);
		arguments.putBoolean("SHOW_CP_T_C", showCPandTC);
		arguments.putInt("TRANSPORT_ID", transportId);
		// Stored inverted, so HTML content dialogs get true. A true value hides the arrows in
		// onViewCreated, skips the position reset in onPageFinished, and is passed to
		// CommonUtils.handleLink for links clicked after the first load.
		arguments.putBoolean("url_web_force_new_dialog_for_new_url_key", !loadweb);
		arguments.putBoolean("HAS_SHARE_FEATURE", hasShare);
		arguments.putBoolean("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", removeTopBottomBar);
		arguments.putBoolean("showArticleBkg", showArticleBkg);
		// Always false here; the close button in onViewCreated shows only if this key or is_pub is
		// set, and this method never writes is_pub.
		arguments.putBoolean("showClosedBtn", false);
		arguments.putBoolean("force_dismiss", forceDismiss);
		// Stored as a Serializable, so loadUrl reads it back with an unchecked cast; a null value
		// means a plain loadUrl with no extra headers.
		arguments.putSerializable("WEB_VIEW_EXTRA_HEADER", headers);
		arguments.putBoolean("removebodyPadding", removebodyPadding);

		return arguments;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// back from the wireless settings
		if(requestCode==116)
		{
			reloadUrl();
		}
	}

	/**
	 * Reload the last url.
	 */
	private void reloadUrl()
	{
		// When offline, the retry dialog is shown instead and nothing loads. Data is passed as
		// null; the stored url and loadWebView mode pick the path.
		if (!ensureConnected())
		{
			return;
		}
		this.loadUrl(null, url, loadWebView);
	}

	/**
	 * Ensure you are connected. If not launch a confirm dialog for user to try
	 * again
	 * 
	 * @return true if you are connected
	 */
	private boolean ensureConnected()
	{
		Context activity = getContext();
		if (CommonUtils.isNetworkConnected(activity))
		{
			return true;
		}

		// The offline dialog uses id 14778 in the child fragment manager. Its answers come back to
		// logInfo, which opens the wireless settings, and to logError, which retries the load.
		MessageDialog.presentConfirmDialog(
				14778,
				ViewUtils.getSettingsLabel(activity),
				this.getString(R.string.try_again),
				this.getString(R.string.You_are_not_connected_to_the_Internet),
				null, false, this.getChildFragmentManager());

		return false;
	}

	/**
	 * Load the dialog url. either it uses the loadUrl method of the web view or
	 * a data html.
	 * 
	 * @param data
	 *            text data to load
	 * @param pageUrl
	 *            url to load
	 * @param loadFromUrl
	 *            true to load from the pageUrl
	 */
	private void loadUrl(String data, final String pageUrl, Boolean loadFromUrl)
	{
		// loadFromUrl is a boxed Boolean, but both callers pass the primitive field loadWebView,
		// so it is never null here.
		if (loadFromUrl)
		{
			// This is a web url we call
			Bundle arguments = this.getArguments();
			HashMap<String, String> headers = null;
			if (arguments != null)
			{
				headers = (HashMap<String, String>) arguments.getSerializable("WEB_VIEW_EXTRA_HEADER");
			}
		    // Connectivity is checked only in URL mode; HTML mode builds the page locally and
		    // never raises the offline dialog.
		    if (!this.ensureConnected())
			{
		    	return;
			}
			if (headers != null)
			{
				webView.loadUrl(pageUrl, headers);
			}
			else
			{
				webView.loadUrl(pageUrl);
			}
		}
		else
		{
			// This is a web page we want to load in the dialog
			BackgroundTask task = new BackgroundTask()
			{
				@Override
				public Object compute() throws Exception
				{
					return buildHtml();
				}

				private String buildHtml()
				{

					String gpsCoordinates = "";
					try
					{
						Context context = BaseWebViewDialog.this.getContext();
						// Defaults to true when the key is absent, but createArguments always
						// writes it, so the value comes from the caller.
						boolean bBestApp = BaseWebViewDialog.this.getArguments().getBoolean("show_best_app_new", true);
						try
						{
							// only use gps if we need to
							if(bBestApp)
							{
								// The distance text is computed only when best-app content is
								// shown. If that fails, the error is reported using
								// isErrorReportEnabled and the page is still built with an empty
								// coordinates string.
								gpsCoordinates = Picture.distanceToPoint(SuggestionDao.getInstance(BaseWebViewDialog.this.getContext()));
							}
						}
						catch (Exception e)
						{
							ExceptionReporter.logException(e, BaseWebViewDialog.this.isErrorReportEnabled());
						}
						return HtmlHelper.buildPageHtml(context, data, gpsCoordinates, (BaseMtripActivity) BaseWebViewDialog.this.getActivity(), bBestApp);
					}
					catch (Exception e)
					{
						// A failure while building the page is reported with reporting turned off,
						// and null becomes the task result.
						ExceptionReporter.logException(e, false);
					}
					return null;
				}

				@Override
				public void onResult(Object result)
				{
					String html = (String) result;
					super.onResult(html);
					// The task can finish after onDestroy has set webView to null, or after the
					// activity is gone; the result is dropped in both cases.
					if (isActivityGone() || webView == null)
					{
						return;
					}

					webView.loadDataWithBaseURL(pageUrl, html, "text/html", "utf-8", null);
				}
			};
			AsyncRunner.runInBackground(task);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout chosen depends on loadWebView, which onCreate has already set.
		return inflater.inflate(getLayoutResId(), container);
	}

	/**
	 * @return The layout resource id of the view this fragment will create
	 */
	protected int getLayoutResId()
	{
		// URL mode uses web_view_dialog and HTML mode uses web_view_content_dialog. Most views
		// looked up later are null-checked, because a layout may lack some of them.
		return loadWebView ? R.layout.web_view_dialog : R.layout.web_view_content_dialog;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		this.getClass().getName();
		loadingView = view.findViewById(R.id.loadingViewProgress);
		
		View rightArrow = view.findViewById(R.id.previousPictureIV);
		View leftArrow = view.findViewById(R.id.nextPictureIV);
		// The previousPictureIV view is passed as the controller's left (previous) arrow and
		// nextPictureIV as its right (next) arrow. The arrows are managed only when both views
		// exist.
		if( (leftArrow != null) && (rightArrow != null) )
		{
			navController = new NavigationController(rightArrow, leftArrow);
		}
		
		this.getClass().getName();
		
		Bundle arguments = this.getArguments();
		if (arguments != null)
		{
			// remove top and bottom menu bars if asked
			boolean removeTB = arguments.getBoolean("WEB_VIEW_REMOVE_TOP_BOTTOM_BAR", false);
			if (removeTB)
			{
				View rl = view.findViewById(R.id.top_bar_layout);
				if (rl != null)
					rl.setVisibility(View.GONE);
			}

			// set the title that you see in the dialog.
			String title = arguments.getString("title_key");
			if (!TextUtils2.isBlank(title))
			{
				TextView titleTV = view.findViewById(R.id.titleTV);
				if (titleTV != null)
				{
					titleTV.setText(title);
				}
			}

			if (loadingView != null)
			{
				loadingView.setVisibility(loadWebView ? View.VISIBLE : View.GONE);
			}

			url = arguments.getString("url_web_view_key");
			if(navController != null){
				// The arrows are hidden when the force-new-dialog flag is true, which is HTML
				// mode, and shown in URL mode.
				navController.setArrowsVisibility(arguments.getBoolean("url_web_force_new_dialog_for_new_url_key", true) ? View.GONE : View.VISIBLE);
			}

			final View shareButton = view.findViewById(R.id.shareBtn);
			if (shareButton != null)
			{
				final boolean showShare;
				// Sharing is offered only in URL mode and only when the caller asked for it,
				// because shareUrl shares the stored url.
				if (loadWebView && arguments.getBoolean("HAS_SHARE_FEATURE", false))
				{
					showShare = true;
				}
				else
				{
					showShare = false;
				}
				if (showShare)
				{
					shareButton.setVisibility(View.VISIBLE);
					shareButton.setOnClickListener(new ShareButtonListener(BaseWebViewDialog.this));
				}
				else
				{
					shareButton.setVisibility(View.GONE);
				}
			}

			// we can set the background of this dialog
			int viewBkg = arguments.getInt("KW_VIEW_BKG", -18);
			
			String data = arguments.getString("data_web_view_key");
			// A fresh WebView is created on each view creation and destroyed in onDestroy. It is
			// created after navController, so the controller's constructor styling found no
			// WebView.
			webView = HtmlHelper.createWebView(this.getActivity());
			
			// Nested scrolling is turned on only when this dialog is a RiskAlertDialog.
			if(this instanceof RiskAlertDialog) {
				webView.setNestedScrollingEnabled(true);
			}
			
			webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

			// DialogWebViewClient routes link clicks and page-finished handling back to this
			// dialog, while the chrome client turns popup windows into child WebViews.
			webView.setWebViewClient(new DialogWebViewClient(this));
			webView.setWebChromeClient(createChromeClient());

			HtmlHelper.configureWebView(webView);

			// Loading starts before the WebView is added to webContainer below.
			this.loadUrl(data, url, loadWebView);

			// webContainer is not null-checked, so both layouts are expected to contain webviewLL.
			webContainer = this.getView().findViewById(R.id.webviewLL);

			// The article background takes precedence, then an explicit color (anything but the
			// -18 default), and otherwise a white WebView.
			if (arguments.getBoolean("showArticleBkg"))
			{
				webContainer.setBackgroundResource(R.drawable.pref_article_background);
				webView.setBackgroundColor(Color.TRANSPARENT);
			}
			else if (viewBkg != -18)
			{
				webContainer.setBackgroundColor(viewBkg);
				webView.setBackgroundColor(viewBkg);
			}
			else
			{
				webView.setBackgroundColor(Color.WHITE);
				webView.setBackgroundResource(0);
			}

			webContainer.addView(webView);

			View button = getView().findViewById(R.id.closePub);
			if (button != null)
			{
				// createArguments never writes is_pub, so with its arguments this button shows
				// only if showClosedBtn is set.
				if (arguments.getBoolean("is_pub") || arguments.getBoolean("showClosedBtn"))
				{
					button.setVisibility(View.VISIBLE);
					button.setOnClickListener(new ClosePubListener(BaseWebViewDialog.this));
				}
				else
				{
					button.setVisibility(View.GONE);
				}
			}

			View backbtn = getView().findViewById(R.id.backBtnLL);
			if (backbtn != null)
			{
				backbtn.setOnClickListener(new BackButtonListener(BaseWebViewDialog.this));
			}

			button = getView().findViewById(R.id.copyTravelInfoBtn);
			if (button != null)
			{
				if (arguments.getBoolean("SHOW_CP_T_C", false))
				{
					button.setVisibility(View.VISIBLE);
					// The listener keeps the arguments so that showCopyTravelInfo can read
					// TRANSPORT_ID from them.
					button.setOnClickListener(new CopyTravelInfoListener(BaseWebViewDialog.this, arguments));
				}
				else
				{
					button.setVisibility(View.GONE);
				}
			}
		}
		
		// log it
		if (this.loadWebView && !TextUtils2.isBlank(url))
		{
			// This is a web page coming from outside, so log the url
			String normalizedUrl = UrlUtil.normalizeUrl(this.url);
			// Only URL-mode dialogs with a non-blank url log a view_item analytics event, with the
			// normalized url as the item id.
			Bundle bundleUrl = new BundleBuilder()
					.putString("item_id", normalizedUrl)
					.putString("item_category", "URL").bundle;
			AnalyticsHelper.logEvent2(getContext(), "view_item", bundleUrl);
		}
	}

	@Override
	public void onDestroy()
	{
		// The main WebView is destroyed first, then each child is released from the oldest, the
		// container is emptied, and the references are cleared. Late callbacks such as the HTML
		// task's onResult therefore see a null webView.
		if (this.webView != null)
		{
			this.getActivity();
			HtmlHelper.destroyWebView(this.webView);
			this.webView = null;
		}
		while (childWebViews != null && !childWebViews.isEmpty())
		{
			HtmlHelper.releaseWebView(childWebViews.removeFirst());
		}
		// After this, getTopChildWebView and removeTopChildWebView find null and act as if no
		// child is open.
		this.childWebViews = null;
		if (this.webContainer != null)
		{
			webContainer.removeAllViews();
			this.webContainer = null;
		}
		this.loadingView = null;
		if(this.navController != null){
			this.navController.clear();
		}
		this.navController = null;
		this.url = null;
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Bundle arguments = this.getArguments();
		if (arguments == null)
		{
			return;
		}

		// Read here, before onCreateView, because getLayoutResId needs it. It defaults to HTML
		// mode when the key is missing and stays false when there are no arguments.
		loadWebView = arguments.getBoolean("is_load_web_view_key", false);
	}

	@Override
	public Dialog onCreateDialog(Bundle saveInstance)
	{
		Dialog dialog = new Dialog(getActivity(), getTheme())
		{
			// The device back key goes through handleBack instead of the default cancel.
			@Override
			public void onBackPressed()
			{
				// back button should load the previous url when the user
				// clicks on other links
				handleBack();
			}
		};
		dialog.setCancelable(true);

		// remove title
		dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// do not alloc memory or load graphics here!
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// Touches outside the window never close the dialog; only the back handling and the close
		// links do.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	/**
	 * Close current child window or go back in history if there is no child.
	 */
	protected final void handleBack()
	{
		boolean handled = false;

		// Nothing is handled once the WebView is gone or the activity is gone, so control falls
		// through to dismiss or finish.
		if (webView != null && !isActivityGone())
		{
			final WebView childWebView = getTopChildWebView();
			if (childWebView != null)
			{
				// Go back or close child if there is no history
				if (childWebView.canGoBack() && historyCount > 0)
				{
					while (historyCount > 0)
					{
						childWebView.goBack();
						historyCount--;
					}
					historyCount = 0;
					handled = true;
				}
				else
				{
					closeChildWindow();
					handled = true;
				}
			}
			else
			{
				// In the main view, one back press rewinds every entry counted during loads, or a
				// single entry when none were counted.
				if (webView.canGoBack())
				{
					if (historyCount > 0)
					{
						while (historyCount > 0)
						{
							webView.goBack();
							historyCount--;
						}
						historyCount = 0;
					}
					else
					{
						webView.goBack();
					}
					
					handled = true;
				}
			}
		}

		if (!handled)
		{
			// With nothing left to go back to, force_dismiss (always true from createArguments) or
			// a WebViewDialog inside GuideLoadVoyageActivity dismisses only the dialog. Otherwise
			// the hosting activity is finished.
			if (	(getArguments() != null && getArguments().getBoolean("force_dismiss", false)) ||
					((getActivity() instanceof GuideLoadVoyageActivity) && (this instanceof WebViewDialog)))
			{
				this.dismiss();
			}
			else
			{
				this.getActivity().finish();
			}
		}
	}

	// WEB VIEW CHILD MANAGEMENT

	/**
	 * Get the top opened child window
	 * 
	 * @return The top child web view or null if none is opened
	 */
	private WebView getTopChildWebView()
	{
		if (childWebViews == null || childWebViews.isEmpty())
		{
			return null;
		}

		// The most recently opened child is the last element, because onCreateWindow appends each
		// new child.
		return childWebViews.getLast();
	}

	protected final void closeChildWindow()
	{
		final WebView childWebView = getTopChildWebView();
		if (childWebView != null)
		{
			// The child is hidden and removed from the container before it is popped from the
			// stack and released.
			childWebView.setVisibility(View.GONE);
			webContainer.removeView(childWebView);
			removeTopChildWebView();
		}
	}

	private void removeTopChildWebView()
	{
		if (childWebViews == null || childWebViews.isEmpty())
		{
			return;
		}

		final WebView childWebView = childWebViews.removeLast();
		HtmlHelper.releaseWebView(childWebView);
	}

	@Override
	public void logInfo(int dialogId, String dialogTag, Object data)
	{
		// The offline dialog's settings answer opens the wireless settings; on return,
		// onActivityResult with code 116 retries the load.
		if (dialogId == 14778)
		{
			PermissionUtil.openWirelessSettings(this);
		}
		else
		{
			super.logInfo(dialogId, dialogTag, data);
		}
	}

	@Override
	public void logError(int dialogId, String dialogTag, Object data)
	{
		// The offline dialog's try-again answer retries; reloadUrl shows the same dialog again if
		// the device is still offline.
		if (dialogId == 14778)
		{
			this.reloadUrl();
		}
		else
		{
			super.logError(dialogId, dialogTag, data);
		}
	}

	/**
	 * Passed to ExceptionReporter when the distance computation fails in loadUrl; false here.
	 */
	protected boolean isErrorReportEnabled()
	{
		return false;
	}

	/**
	 * Called when user wants to close the dialog.
	 */
	protected void onClose()
	{
		// by default, do nothing
	}

	/**
	 * DialogWebViewClient checks this first, and returning true consumes the url. By default no
	 * url is consumed.
	 */
	protected boolean handleCustomUrl(String url)
	{
		return false;
	}

	private WebChromeClient createChromeClient()
	{
		return new WebChromeClient()
		{
			@Override
			public boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message resultMsg)
			{
				// Each popup gets a new WebView with SocialLoginWebViewClient and its own chrome
				// client, so popups can nest. It is layered over the main WebView in webContainer.
				final WebView childWebView = new WebView(getContext());
				childWebView.setWebViewClient(new SocialLoginWebViewClient());
				HtmlHelper.configureWebView(childWebView);
				childWebView.setWebChromeClient(createChromeClient());

				childWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
				webContainer.addView(childWebView);

				// The new view is handed back through the transport message before it is pushed
				// onto childWebViews; returning true tells the WebView that the window was
				// created.
				final WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(childWebView);
				resultMsg.sendToTarget();
				childWebViews.add(childWebView);

				return true;
			}

			@Override
			public void onCloseWindow(WebView webView)
			{
				// Always closes the top child, whichever WebView asked to close.
				closeChildWindow();
			}

			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage)
			{
				// Returning false leaves console messages to the default handling.
				return false;
			}
		};
	}

	/**
	 * Shares the current url as plain text.
	 */
	void shareUrl()
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		// Shares the url from the arguments, not the page currently shown after navigation.
		intent.putExtra(Intent.EXTRA_TEXT, this.url);
		ShareHelper.startChooser(intent, this.getActivity());
	}

	/**
	 * Shows the travel information of the transport given in the arguments.
	 */
	void showCopyTravelInfo(Bundle arguments)
	{
		// Uses -1 as the transport id when the key is missing.
		CopyInfoDialog.showForTransport(arguments.getInt("TRANSPORT_ID", -1), this.getActivity().getSupportFragmentManager());
	}

	/**
	 * Called when a url loading is overridden; does nothing.
	 */
	static void onUrlOverride()
	{
	}

	/**
	 * The <code>WebViewClient</code> used for dialogs so we can handle popups
	 * etc.
	 */
	final class DialogWebViewClient extends BaseWebViewClient
	{
		final BaseWebViewDialog dialog;

		/** Indicate if content view was loaded. */
		private boolean pageFinished;

		DialogWebViewClient(BaseWebViewDialog dialog)
		{
			// Stays false until the first page finishes; after that, links to other urls leave
			// this WebView.
			this.pageFinished = false;
			this.dialog = dialog;
		}

		/**
		 * handle all the urls we click in the web view here.
		 * 
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			onUrlOverride();
			// The superclass resets historyCount when no load is in progress; its return value is
			// ignored.
			super.shouldOverrideUrlLoading(view, url);

			if (dialog.handleCustomUrl(url))
			{
				return true;
			}

			// the user close the dialog
			if ("luxe://notification/close".equalsIgnoreCase(url))
			{
				// The close link is matched without regard to case and dismisses the dialog.
				dialog.dismiss();
				return true;
			}
			if (url.startsWith("luxe://renew/guide_code/"))
			{
				// extract code
				String code = url.replace("luxe://renew/guide_code/", "");
				if (!TextUtils2.isBlank(code))
				{
					AppSettings2.setAppName(code, dialog.getContext());
					AppSettings2.setCategoryPoiTranslated(true, dialog.getContext());
					((BaseMtripActivity) dialog.getActivity()).getApplicationContext();
				}
				dialog.dismiss();
				return true;
			}

			final Bundle arguments = dialog.getArguments();
			if (arguments != null)
			{

				// if the html of the web view already loaded, open a dialog for
				// a new url click.
				// Once it's loaded we can open the same url in same dialog.
				if (!url.equalsIgnoreCase(arguments.getString("url_web_view_key")) && pageFinished)
				{
					// A link to a url other than the one in the arguments, clicked after the first
					// page finished, goes to CommonUtils.handleLink with id plus 1 and the stored
					// force-new-dialog flag. Before that, or for the same url, the WebView loads
					// it itself.
					boolean removePaddingBottom = arguments.getBoolean("removebodyPadding");
					return CommonUtils.handleLink(url, (BaseMtripActivity) dialog.getActivity(), arguments.getInt("id") + 1, arguments.getBoolean("url_web_force_new_dialog_for_new_url_key", true), removePaddingBottom, false);
				}
			}
			return false;
		}

		/**
		 * Inject the javascript, hide the loading view and reset the
		 * navigation when the page is loaded.
		 * 
		 */
		@Override
		public void onPageFinished(WebView view, String url)
		{

			super.onPageFinished(view, url);

			if (dialog.isActivityGone())
			{
				return;
			}
			
			final Bundle arguments = dialog.getArguments();
			{
				if (arguments != null)
				{
					final String jscript = arguments.getString("webview_javascript_key");
					if (!TextUtils2.isBlank(jscript))
					{
						// The script string goes through loadUrl, so it runs only if written as a
						// javascript: URL. It runs after every page finishes, not only the first.
						dialog.webView.loadUrl(jscript);
					}
				}
			}

			pageFinished = true;
			
			if (dialog.loadingView != null)
			{
				dialog.loadingView.setVisibility(View.GONE);
			}
			
			// clear position
			if (dialog.navController != null)
			{
				if (arguments != null)
				{
					if (!arguments.getBoolean("url_web_force_new_dialog_for_new_url_key", true))
					{
						// In URL mode, the navigator is reset with no items at position -1.
						dialog.navController.setPosition(-1);
					}
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
		{
			// On API 24 and above, redirects are always followed in place. Other requests go to
			// the default handler, which calls the String overload above.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && request.isRedirect())
			{
				return false;
			}
			return super.shouldOverrideUrlLoading(view, request);
		}
	}

	final class SocialLoginWebViewClient extends BaseWebViewClient
	{
		/**
		 * Any SSL error in a popup cancels that load instead of proceeding.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			// the load is cancelled
			handler.cancel();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			super.shouldOverrideUrlLoading(view, url);
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			// Pages on m.facebook.com load in the popup. Any other url is also handed to
			// CommonUtils.handleLink with id plus 1 and force-new set to false, while returning
			// false still lets the popup load it.
			if (!TextUtils2.isBlank(host) && host.equals("m.facebook.com"))
				return false;
			final Bundle arguments = getArguments();
			CommonUtils.handleLink(url, (BaseMtripActivity) getActivity(),
					arguments.getInt("id") + 1, false,arguments.getBoolean("removebodyPadding"), false);
			onUrlOverride();
			return false;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			Uri uri = Uri.parse(url);
			String host = uri.getHost();
			// When a facebook host finishes a dialog/oauth page, the top child window is closed.
			if (!TextUtils2.isBlank(host)
					&& (!TextUtils2.isBlank(url)
							&& (host.contains("facebook") && url.contains("dialog/oauth"))))
			{
				closeChildWindow();
			}
		}
	}

	protected class BaseWebViewClient extends WebViewClient
	{
		/**
		 * True outside a page load: it starts true, onPageStarted clears it and onPageFinished
		 * sets it again.
		 */
		private boolean loading = true;

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A navigation outside a load resets historyCount. This always returns false, so the
			// WebView loads the url itself.
			if (loading)
			{
				historyCount = 0;
			}
			
			return false;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
			 loading = false;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			
			loading = true;
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload)
		{
			super.doUpdateVisitedHistory(view, url, isReload);
			
			// Only history entries added between page start and finish are counted; for example,
			// two entries recorded during one load leave historyCount at 2 for handleBack.
			if (!loading)
			{
				historyCount++;
			}
		}
	}
	
	final class NavigationController extends ListNavigator<String>
	{
		public NavigationController(View leftArrow, View rightArrow)
		{
			super(leftArrow, rightArrow);
			
			// Runs before onViewCreated creates the WebView, so these style calls return early;
			// both arrows are then disabled directly.
			stylePrevArrow(this.prevView, false);
			styleNextArrow(this.nextView, false);
			
			if( (this.prevView != null) && (this.nextView != null) )
			{
				this.prevView.setEnabled(false);
				this.nextView.setEnabled(false);
			}
		}
		
		@Override
		public void onPreviousSelected()
		{
			// The previous arrow moves the WebView forward in history, and onNextSelected below
			// moves it back.
			if (webView == null)
			{
				return;
			}
			
			if (webView.canGoForward())
			{
				webView.goForward();
			}
		}
		
		@Override
		public void onNextSelected()
		{
			if (webView == null)
			{
				return;
			}
			
			if (webView.canGoBack())
			{
				webView.goBack();
			}
		}

		@Override
		public void stylePrevArrow(View arrowLeft, boolean selected)
		{
			if (webView == null)
			{
				return;
			}
			
			// The previous arrow is enabled when the page can go forward. If the arrow is a group,
			// its nextPictureIV child gets the same state, and the arrow itself is set last in
			// either case.
			boolean bEnabled = webView.canGoForward();
			if (bEnabled)
			{
				if (arrowLeft instanceof ViewGroup)
				{
					View v = arrowLeft.findViewById(R.id.nextPictureIV);
					v.setEnabled(true);
				}
				else
				{
					arrowLeft.setEnabled(true);
				}
			}
			else
			{
				if (arrowLeft instanceof ViewGroup)
				{
					View v = arrowLeft.findViewById(R.id.nextPictureIV);
					v.setEnabled(false);
				}
				else
				{
					arrowLeft.setEnabled(false);
				}
			}
			arrowLeft.setEnabled(bEnabled);
		}
		
		@Override
		public void styleNextArrow(View arrowRight, boolean selected)
		{
			if (webView == null)
			{
				return;
			}
			
			// The next arrow is enabled when the page can go back. If it is a group, its
			// previousPictureIV child follows the same state.
			boolean bEnabled = webView.canGoBack();
			if (bEnabled)
			{
				if (arrowRight instanceof ViewGroup)
				{
					arrowRight.findViewById(R.id.previousPictureIV).setEnabled(true);
				}
				else
				{
					arrowRight.setEnabled(true);
				}
			}
			else
			{
				if (arrowRight instanceof ViewGroup)
				{
					arrowRight.findViewById(R.id.previousPictureIV).setEnabled(false);
				}
				else
				{
					arrowRight.setEnabled(false);
				}
			}
			arrowRight.setEnabled(bEnabled);
		}

		@Override
		public void setPosition(int position)
		{
			// Only the position is set; setItems is called with no items.
			super.setItems(null, position);
		}
	}
}
