/*
 * Shows the travel agency's contact page. A background task loads the current GroupInfo, and its
 * result fills the title, a comma-joined address, the logo and one action per contact channel,
 * hiding each channel whose value is blank. The info button opens an About web fragment built from
 * the HTML of a category's articles. When the group has a description, a WebView is created and
 * added to webviewLL; it sends PDF links to a download and other links to a confirmation dialog.
 * onDestroy releases that WebView and empties its container.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.ArticleText;
import com.velbevik.poi.GroupInfo;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.web.HtmlHelper;
import com.velbevik.view.web.BaseWebViewDialog;
import com.tahiti.R;

import java.io.File;

public class GuideYourAgencyActivity extends BaseMtripActivity {

	/**
	 * Created only when the group has a description. Otherwise it stays null, which onDestroy
	 * checks.
	 */
	private WebView					webView;
	private LinearLayout			webContainer;

	@Override public final void initGeneratedState(Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		setContentView(R.layout.guide_your_agency_activity);

		AnalyticsReporter.logActivityView("Message-agency");

		findViewById(R.id.infoIB).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Context context = getApplicationContext();
				// The base path is the app's data directory plus "/files", so relative references
				// in the article HTML resolve against local files.
				ActivityNavigator.showWebFragment(getString(R.string.About), ArticleText.concatHtmlForCategory(6, SuggestionDao.getInstance(getApplicationContext())), "file://" + StoragePaths.getInstance(context).getDataDir() + "/files", -1, false, true, getSupportFragmentManager());
			}
		});

		AsyncRunner.runInBackground(new BackgroundTask<GroupInfo>() {
			@Override public GroupInfo compute() throws Exception {
				try {
					return GroupInfo.loadCurrentGroup(SuggestionDao.getInstance(getApplicationContext()));
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
				return null;
			}

			@Override public void onResult(final GroupInfo group) {
				super.onResult(group);
				// With no group, or a load failure (already logged in compute), the layout stays
				// as inflated.
				if (group == null || isFinishing()) {
					return ;
				}
				Context context = getApplicationContext();

				// initialize - Text : Title
				String contact = group.name;
				((TextView) findViewById(R.id.titleTV)).setText(contact);

				// initialize - Text : Address
				String address = "";

				// Parts are joined in a fixed order: address lines, city, country, then zip code.
				// For example, "1 Main St", a blank second line and "Paris" give "1 Main St,
				// Paris".
				address = appendAddressPart(group.address1, address);
				address = appendAddressPart(group.address2, address);
				address = appendAddressPart(group.city,     address);
				address = appendAddressPart(group.country,  address);
				address = appendAddressPart(group.zipCode,  address);

				final ImageView logo = (ImageView) findViewById(R.id.hearderLogoIV);
				logo.getLayoutParams().width = AppSettings.getInstance(context).screenWidth / 2;
				((TextView) findViewById(R.id.addressTV)).setText(address);

				// initialize Picture
				String imgPath = StoragePaths.getInstance(context).getGraphicsDir() + "/" + FileUtil.fileNameFromUrl(group.pictureUrl);
				// The logo is hidden when no cached file exists and the URL is blank. Otherwise
				// loading is attempted, but the logo still ends hidden whenever the URL is blank,
				// so it shows only with a non-blank URL.
				if (!new File(imgPath).exists() && TextUtils2.isBlank(group.pictureUrl)) {
					logo.setVisibility(View.GONE);
				} else {
					ImageLoader.loadWithCacheDir(FileUtil.fileNameFromUrl(group.pictureUrl), group.pictureUrl, logo, StoragePaths.getInstance(context).getGraphicsDir());
					if (TextUtils2.isBlank(group.pictureUrl)) {
						logo.setVisibility(View.GONE);
					}
				}

				// initialize - Action Link : Phone
				if (TextUtils2.isBlank(group.phone)) {
					findViewById(R.id.phoneITV).setVisibility(View.GONE);
				} else {
					findViewById(R.id.phoneITV).setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							try {
								String phone = group.phone;
								if (phone == null) {
									return ;
								}
								// drop the part written in parentheses
								int indexOf = phone.indexOf("(");
								int lastIndexOf = phone.lastIndexOf(")");
								// Only the span from the first "(" to the last ")" is cut. For
								// example, "+33 (0) 1 23" gives indexOf 4 and lastIndexOf 6, which
								// is raised to 7, so "(0)" is removed; the spaces then go, and
								// "tel:+33123" is dialed. An exception thrown here is logged by
								// the catch below.
								if (indexOf != -1 && lastIndexOf != -1) {
									lastIndexOf++;
									phone = phone.replace(phone.subSequence(indexOf, lastIndexOf), "");
								}
								CommonUtils.dialNumber("tel:" + phone.replace(" ", ""), GuideYourAgencyActivity.this);
							} catch (Exception e) {
								ExceptionReporter.logException(e, false);
							}
						}
					});
				}

				// initialize - Action Link : Email
				if (TextUtils2.isBlank(group.email)) {
					findViewById(R.id.mailITV).setVisibility(View.GONE);
				} else {
					findViewById(R.id.mailITV).setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							CommonUtils.sendEmail(group.email, GuideYourAgencyActivity.this);
						}
					});
				}

				// initialize - Action Link : Weblink
				if (TextUtils2.isBlank(group.website)) {
					findViewById(R.id.websiteITV).setVisibility(View.GONE);
				} else {
					findViewById(R.id.websiteITV).setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							try {
								if (group.website != null && group.website.length() > 0 && Uri.parse(group.website) != null) {
									// The website opens in an in-app BaseWebViewDialog, whereas
									// the Twitter and Facebook pages are handed to an external
									// intent.
									BaseWebViewDialog.showUrl(-1, group.website, false, true, false, getSupportFragmentManager());
								}
							} catch (Exception e) {
								ExceptionReporter.logException(e, false);
							}
						}
					});
				}

				// initialize - Action Link : Twitter
				if (TextUtils2.isBlank(group.twitterPage)) {
					findViewById(R.id.twitterITV).setVisibility(View.GONE);
				} else {
					findViewById(R.id.twitterITV).setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							try {
								if (TextUtils2.isBlank(group.twitterPage)) {
									return ;
								}
								if (Uri.parse(group.twitterPage) != null) {
									ActivityNavigator.openUrlWithIntent(group.twitterPage, GuideYourAgencyActivity.this);
								}
							} catch (Exception e) {
								ExceptionReporter.logException(e, false);
							}
						}
					});
					}

				// initialize - Action Link : Facebook
				if (TextUtils2.isBlank(group.facebookPage)) {
					findViewById(R.id.facebookITV).setVisibility(View.GONE);
				} else {
					findViewById(R.id.facebookITV).setOnClickListener(new View.OnClickListener() {
						@Override public void onClick(View v) {
							try {
								if (group.facebookPage != null && group.facebookPage.length() > 0 && Uri.parse(group.facebookPage) != null) {
									ActivityNavigator.openUrlWithIntent(group.facebookPage, GuideYourAgencyActivity.this);
								}
							} catch (Exception e) {
								ExceptionReporter.logException(e, false);
							}
						}
					});
				}

				// initialize - Text : Contact description
				if (TextUtils2.isBlank(group.description)) {
					findViewById(R.id.groupInfoLL).setVisibility(View.GONE);
				} else {
					webContainer = (LinearLayout) findViewById(R.id.webviewLL);

					// initialize WebView
					webView = HtmlHelper.createWebView(GuideYourAgencyActivity.this);
					HtmlHelper.configureWebView(webView);

					// Returning true keeps the WebView from loading the URL itself.
					webView.setWebViewClient(new WebViewClient() {
						@Override public boolean shouldOverrideUrlLoading (WebView view, String url) {
							try {
								// The ".pdf" test is case-sensitive and applies to the end of the
								// whole URL, so a URL with a query after ".pdf" goes to the dialog
								// branch instead.
								if (url != null && url.endsWith(".pdf")) {
									DocumentHelper.downloadAndOpenPdf(url, GuideYourAgencyActivity.this);
									return true;
								}
								if (url != null && Uri.parse(url) != null){

										// The link is not opened directly; it goes to a dialog
										// with Cancel and OK buttons and text naming "Browser".
										ActivityNavigator.showLoadingDialog(R.string.Link_will_be_opened_in_STRING__, getString(R.string.Cancel), getString(R.string.OK), getString(R.string.Link_will_be_opened_in_STRING__, "Browser"), url, getSupportFragmentManager());
										return true;


								}
							} catch (Exception e) {
								ExceptionReporter.logException(e, false);
							}
							// Other links show the confirmation dialog and are not loaded by the
							// WebView; only unhandled URLs fall through to the WebView.
							return false;
						}
					});

					// replaceAll is case-sensitive: "<BR>" becomes "<br>", but "<Br>" is left as
					// is.
					String description = group.description.replaceAll("<BR>", "<br>");
					// Loads the wrapped page with a null base URL and "about:blank" as the history
					// URL. HtmlHelper.buildPageHtml supplies the surrounding page for the
					// description.
					webView.loadDataWithBaseURL(null, HtmlHelper.buildPageHtml(context, description, "", GuideYourAgencyActivity.this, false), "text/html", "UTF-8", "about:blank");
					// The view is added to webContainer, which is kept in a field so that
					// onDestroy can empty it.
					webContainer.addView(webView);
				}
			}
		});
	}

	/**
	 * Appends part to address with a ", " separator only when address is already non-blank; a
	 * blank part returns address unchanged. For example, ("Paris", "") gives "Paris", and ("FR",
	 * "Paris") gives "Paris, FR".
	 */
	private static String appendAddressPart(String part, String address) {
		String ret = address;
		if (!TextUtils2.isBlank(part)) {
			if (!TextUtils2.isBlank(address)) {
				ret += ", ";
			}
			ret += part;
		}
		return ret;
	}

	  @Override
	  public void onDestroy() {
		  // The WebView is destroyed through HtmlHelper before its container is emptied. Both
		  // fields are then set to null, so a repeated call skips them.
		  super.onDestroy();
		  if (webView != null) {
			  HtmlHelper.destroyWebView(webView);
			  webView = null;
		  }
		  if (webContainer != null) {
			  webContainer.removeAllViews();
			  webContainer = null;
		  }
	  }

	@Override public final void exitFlow() {
		finish();
	}
}
