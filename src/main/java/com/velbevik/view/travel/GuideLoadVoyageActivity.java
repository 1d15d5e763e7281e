/*
 * Runs the voyage-loading screen: a header with a group logo or group name, a welcome line, and a
 * floating menu for creating or importing a voyage, plus the listener callbacks from the travel,
 * settings, search and dialog fragments it implements. Data reads run as AsyncRunner background
 * tasks. Each task's onResult checks isFinishing before touching the UI, and the ones that use
 * view fields also null-check them, because onDestroy sets those fields to null.
 * initGeneratedState must run first: it binds the views, starts loadVoyageInfo(true) and
 * checkImportAndCreate, and creates floatingActions with the item listener that the sub-buttons
 * and the static helpers rely on. Later data or settings changes call loadVoyageInfo(false), which
 * refreshes only the welcome text.
 */
package com.velbevik.view.travel;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.entity.Ancillary;
import com.velbevik.helpers.ActivityUtils;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.AncillaryInfo;
import com.velbevik.poi.ArticleText;
import com.velbevik.poi.GroupInfo;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.deeplink.DeepLink;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.component.FabMenu;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.date.DeepLinkHandler;
import com.velbevik.view.fragment.contact.ContactMenuDialog;
import com.velbevik.view.fragment.dialog.AddItemDialog;
import com.velbevik.view.fragment.dialog.MessageDialog;
import com.velbevik.view.fragment.setting.SettingsContainerFragment;
import com.velbevik.view.fragment.setting.SettingsFragment;
import com.velbevik.view.fragment.travel.ApprovalTravelFragment;
import com.velbevik.view.fragment.travel.LoadTravelFragment;
import com.velbevik.view.fragment.travel.TripListFragment;
import com.velbevik.view.fragment.travel.add.AddTravelDialog;
import com.velbevik.view.fragment.travel.add.TravelCreateFragment;
import com.velbevik.view.travel.model.LoadVoyageData;
import com.velbevik.view.web.LoginPromptDialog;
import com.velbevik.view.web.WebViewDialog;
import com.velbevik.view.web.a.ActionListDialog;
import com.tahiti.R;

import java.io.File;

public class GuideLoadVoyageActivity extends BaseMtripActivity implements OnClickListener, SettingsFragment.SettingsChangedListener, LoadTravelFragment.TravelTabListener, TravelCreateFragment.TravelCreateListener, ApprovalTravelFragment.SearchVisibilityListener, TripListFragment.TripListListener, ActionListDialog.OnActionSelectedListener, LoginPromptDialog.DismissListener, AddItemDialog.ItemSelectionListener {

	/**
	 * Has package access. It stays null until initGeneratedState builds it and is null again after
	 * onDestroy, which is why checkImportAndCreate and the static helper depend on its state.
	 */
	FabMenu			floatingActions;

	private TextView welcomeUserText;
	private View homeButton;
	private ImageView headerLogo;
	private View contentContainer;
	private View welcomeLayout;
	private View topBarLayout;
	private View emptyView;
	private TextView groupInfoName;

	/**
	 * Handles the home and menu buttons. With a blank htmlUrl it loads the app guide article in
	 * the background and shows its HTML in a WebViewDialog. Otherwise it looks up the
	 * "booking_page" ancillary and shows LoginPromptDialog with the access-trips text.
	 */
	@Override public void onClick(final View v) {
		if (v.getId() == R.id.homeBtn || v.getId() == R.id.menuBtn) {
			String  htmlUrl = "";

			if (TextUtils2.isBlank(htmlUrl)) {
				AsyncRunner.runInBackground(new BackgroundTask<String>() {
					@Override public String compute() throws Exception {
						ArticleText articleText = ArticleText.findForAppGuide(-1, SuggestionDao.getInstance(getApplicationContext()));
						if (articleText != null) {
							return articleText.html;
						}
						return null;
					}

					@Override public void onResult(String html) {
						// Nothing is shown when the activity is closing, when no guide article was
						// found, or when the article's HTML is blank.
						if (isFinishing() || TextUtils2.isBlank(html)) {
							return ;
						}
						WebViewDialog.newInstance("", html, "", getSupportFragmentManager());
					}
				});
			} else {
				final Context finalContext = getApplicationContext();

				AsyncRunner.runInBackground(new BackgroundTask<Ancillary>() {
					@Override public Ancillary compute() throws Exception {
						return (this != null
										   ? AncillaryInfo.getGroupAncillary("booking_page", false, SuggestionDao.getInstance(getApplicationContext()))
										   : null);
					}

					@Override public void onResult(Ancillary ancillary) {
						super.onResult(ancillary);
						if (isFinishing()) { return ; }

						 // Falls back to LoginPromptDialog.empty() when there is no
						 // "booking_page" ancillary or its url is blank.
						 LoginPromptDialog.showWithButtonText(((ancillary != null && !TextUtils2.isBlank(ancillary.url) ? ancillary.url : LoginPromptDialog.empty())), LoginPromptDialog.getAccessTripsText(finalContext), false, getSupportFragmentManager());
					}
				});
			}
		}
	}

	/**
	 * Routes an action picked in ActionListDialog. Links that stand for a contact open the contact
	 * menu; other links of the listed ids open LoginPromptDialog on the link url.
	 */
	@Override public final void onActionSelected(DeepLink deepLink) {
		if (isFinishing()) { return ; }

		if (deepLink != null) {
			// A null link, or an id not listed below, does nothing.
			switch (deepLink.id) {
				case 2430981:
				case 2430982:
				case 2430983:
				case 2430985:
				case 2430989:
					if (deepLink.isContact()) {
						ContactMenuDialog.showContactMenu(getSupportFragmentManager());
					} else {
						LoginPromptDialog.showWithButtonText(deepLink.url, "", true, getSupportFragmentManager());
					}
					break;
				case 2430986:
					// This id always opens the url, without the contact check used by the group
					// above.
					LoginPromptDialog.showWithButtonText(deepLink.url, "", true, getSupportFragmentManager());
					break;
				case 2430987:
					// Shows a Logout/Cancel confirmation whose title and message both come from
					// the Log_out_from_account string; no callback object is passed here.
					MessageDialog.presentConfirmDialog(R.string.Log_out_from_account, getString(R.string.Logout), getString(R.string.Cancel), getString(R.string.Log_out_from_account), null, false, getSupportFragmentManager());
					break;
			}
		}
	}

	@Override public final void initGeneratedState(Bundle savedInstanceState) {
		super.initGeneratedState(savedInstanceState);
		setContentView(R.layout.guide_load_voyage_activity);

		AnalyticsReporter.logActivityView("Load travel");

		contentContainer = findViewById(R.id.canBeHiddenForSearchLL);
		topBarLayout = findViewById(R.id.top_bar_layoutFL);
		homeButton = findViewById(R.id.homeBtn);
		// The home button is shown and wired to onClick only when htmlUrl is non-blank. Otherwise
		// it is set to GONE, so it also takes no layout space.
		String htmlUrl = "";

		if (TextUtils2.isBlank(htmlUrl)) {
			homeButton.setVisibility(View.GONE);
		} else {
			homeButton.setVisibility(View.VISIBLE);
			homeButton.setOnClickListener(this);
		}

		findViewById(R.id.settingTv).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				SettingsContainerFragment.show(getSupportFragmentManager());
			}
		});

		headerLogo = (ImageView) findViewById(R.id.hearderLogoIV);
		groupInfoName = (TextView) findAndSetVisibility(R.id.groupInfoNameTV, View.GONE);
		welcomeLayout = findAndSetVisibility(R.id.parentWelcomeLL, View.GONE);
		welcomeUserText = (TextView) findAndSetVisibility(R.id.welcome_user_tv, View.GONE);
		final AppSettings settings = AppSettings.getInstance(getApplicationContext());
		// The logo height is the larger of a quarter of the screen height and 150 converted by
		// CommonUtils.toPixels; the width is half the screen width. For example, with a 1080x1920
		// screen and 150 converting to 450, the height is max(480, 450) = 480 and the width is
		// 540.
		headerLogo.getLayoutParams().height = Math.max((int) (0.25 * settings.screenHeight), (int) CommonUtils.toPixels(150, getResources().getDisplayMetrics()));
		headerLogo.getLayoutParams().width = settings.screenWidth / 2;

		// Passing true also loads the group logo or name. This is the only call with true; later
		// refreshes update just the welcome text.
		loadVoyageInfo(true);

		// Started before floatingActions is assigned; the result null-checks the menu, so a result
		// that arrives while the field is null leaves the menu untouched.
		checkImportAndCreate();
		floatingActions = new FabMenu(findViewById(R.id.shadowView), findViewById(R.id.fabParentID), this);
		// Import items go through ActivityNavigator.openTravelLogin and create items show
		// AddTravelDialog with TravelCreateFragment. Taps on anything else are ignored.
		floatingActions.itemListener = view -> {
			if (view.getId() != R.id.fabImportTitleTV && view.getId() != R.id.fabImportLL) {
				if (view.getId() == R.id.fabCreateTitleTV || view.getId() == R.id.fabCreateLL) {
					AddTravelDialog.showDialog(true, getSupportFragmentManager());
				}
				return;
			}
			ActivityNavigator.openTravelLogin(48976, this);
		};
	}

	/**
	 * Looks up the "create_new_voyage" and "merge_user" group ancillaries in the background and
	 * configures the floating menu from which of them exist. A lookup exception is logged and
	 * yields null, and then the menu keeps its laid-out state.
	 */
	private void checkImportAndCreate(){
		AsyncRunner.runInBackground(new BackgroundTask<Ancillary[]>() {
			@Override public Ancillary[] compute() throws Exception {
				try {
					final Ancillary createAnc = AncillaryInfo.getGroupAncillary("create_new_voyage", true,
							SuggestionDao.getInstance(getApplicationContext()));
					final Ancillary importAnc = AncillaryInfo.getGroupAncillary("merge_user", true, SuggestionDao.getInstance(getApplicationContext()));
					// Index 0 holds the create ancillary and index 1 the import ancillary;
					// onResult reads them by these positions.
					return new Ancillary[]{createAnc, importAnc};
				} catch (Exception e) {
					ExceptionReporter.logException(e, false);
				}
				return null;
			}

			@Override public void onResult(Ancillary[] result) {
				super.onResult(result);
				if (isFinishing() || result == null){
					return;
				}
				boolean showImport = result[1] != null;
				boolean showCreate = result[0] != null;
				GuideLoadVoyageActivity formerActivity = GuideLoadVoyageActivity.this;
				if (formerActivity.floatingActions != null) {
					// Cleared first, so a repeated result does not add the same sub-buttons twice.
					formerActivity.floatingActions.subButtons.clear();
					if (!showCreate && !showImport) {
						formerActivity.floatingActions.setMenuVisibility(View.GONE);
					} else{
						// fabVisible ends true when exactly one of the two actions exists and
						// false when both exist. For example, create only gives true, while create
						// plus import gives false.
						formerActivity.floatingActions.fabVisible = !(showCreate && showImport);
						if (showCreate) {
							formerActivity.floatingActions.addSubButtons(findViewById(R.id.fabCreateTitleTV), findViewById(R.id.fabCreateLL));
						}
						if (showImport) {
							formerActivity.floatingActions.addSubButtons(findViewById(R.id.fabImportTitleTV), findViewById(R.id.fabImportLL));
						}
						formerActivity.floatingActions.setMenuVisibility(View.VISIBLE);
					}
				}
			}
		});
	}

	/**
	 * While search is visible, the top bar and the hideable content are GONE. When search is
	 * hidden again they return and the keyboard is dismissed. The call is skipped once the views
	 * have been released.
	 */
	@Override public final void setSearchVisible(boolean visible) {
		if (isFinishing() || contentContainer == null || topBarLayout == null) { return ; }

		topBarLayout.setVisibility((visible ? View.GONE : View.VISIBLE));

		contentContainer.setVisibility((visible ? View.GONE : View.VISIBLE));

		if (!visible) { // hide keyboard if any
			CommonUtils.hideKeyboardFromFocus(this);
		}
	}

	/**
	 * Only logs the view of the new voyage through ActivityUtils; no navigation happens here.
	 */
	@Override public final void onTravelCreated(int travelId) {
		ActivityUtils.logVoyageView(travelId, GuideLoadVoyageActivity.this);
	}

	/**
	 * These listener callbacks are no-ops on this screen.
	 */
	@Override public final void onTravelUpdated(int travelId)		{ }
	@Override public final void onTravelDeleted()					{ }
	@Override public final void onDataReset()						{ }
	@Override public final void onDismiss()					{ }

	@Override public final void onDataLoaded() {
		loadVoyageInfo(false);
	}

	/**
	 * Updates the welcome text, then forwards the refresh to the fragment in guideLoadVoyageRoot,
	 * if one is attached. That fragment is cast to SettingsChangedListener.
	 */
	@Override public final void refresh() {
		loadVoyageInfo(false);

		SettingsFragment.SettingsChangedListener settingsFragment = (SettingsFragment.SettingsChangedListener) getSupportFragmentManager().findFragmentById(R.id.guideLoadVoyageRoot);

		if (settingsFragment != null) {
			settingsFragment.refresh();
		}
	}

	/**
	 * Reads the traveler, and with forToolbar also the shared group, into a LoadVoyageData in the
	 * background, then applies it on the result. With forToolbar false, the header views are left
	 * as they are.
	 */
	private void loadVoyageInfo(final boolean forToolbar) {
		AsyncRunner.runInBackground(new BackgroundTask<LoadVoyageData>() {
			@Override public LoadVoyageData compute() throws Exception {
				LoadVoyageData loadInfo = new LoadVoyageData();
				try {
					SuggestionDao sd = SuggestionDao.getInstance(getApplicationContext());
					TravelerInfo traverInfo = getHelper().loadTravelerInfo(sd.context);

					if (traverInfo != null) {
						// welcomeName takes the value returned by getDateOfBirth. It stays null
						// when there is no traveler, which hides the welcome text in onResult.
						loadInfo.welcomeName = traverInfo.getDateOfBirth(sd.context);
					}
					if (forToolbar) {
						GroupInfo group = GroupInfo.loadGroup(AppSettings.getShareId(sd.context), sd);

						if (group != null) {
							// The picture is kept when the group's pictureUrl is non-blank, or
							// when its derived file name already exists in the graphics directory.
							// A group with neither gets only its name recorded.
							if (!TextUtils2.isBlank(group.pictureUrl) || (!TextUtils2.isBlank(FileUtil.fileNameFromUrl(group.pictureUrl))
																		  && new File(StoragePaths.getInstance(sd.context).getGraphicsDir() + "/" + FileUtil.fileNameFromUrl(group.pictureUrl)).exists())) {
								loadInfo.pictureFileName = FileUtil.fileNameFromUrl(group.pictureUrl);
								loadInfo.pictureUrl = group.pictureUrl;
							}
							loadInfo.groupName = group.name;
						}
					}
				} catch (Exception e) {
					// A failure is logged and the partly filled data is still returned, so
					// onResult shows whatever was read before the exception.
					ExceptionReporter.logException(e, false);
				}
				return loadInfo;
			}

			@Override public void onResult(LoadVoyageData data) {
				super.onResult(data);
				if (isFinishing() || data == null) {
					return;
				}

				// Both header views start hidden. A picture file name wins over the group name,
				// and with neither, both views stay GONE.
				if (forToolbar && groupInfoName != null && headerLogo != null) {
					groupInfoName.setVisibility(View.GONE);
					headerLogo.setVisibility(View.GONE);

					if (!TextUtils2.isBlank(data.pictureFileName)) {
						if (headerLogo != null) {
							headerLogo.setVisibility(View.VISIBLE);
							ImageLoader.loadWithCacheDir(data.pictureFileName, data.pictureUrl, headerLogo, StoragePaths.getInstance(getApplicationContext()).getGraphicsDir());
						}
					} else if (!TextUtils2.isBlank(data.groupName)) {
						groupInfoName.setText(data.groupName);
						groupInfoName.setVisibility(View.VISIBLE);
					}
				}

				// welcomeUserText is null after onDestroy, so the welcome part is skipped then.
				if (isFinishing() || welcomeUserText == null) { return ; }

				if (!TextUtils2.isBlank(data.welcomeName)) {
					// welcomeLayout is only ever made visible here; the else branch hides just the
					// text view.
					welcomeLayout.setVisibility(View.VISIBLE);
					welcomeUserText.setVisibility(View.VISIBLE);
					welcomeUserText.setText(getString(R.string.Welcome_STRING__, data.welcomeName));
				} else {
					welcomeUserText.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Builds a listener that, on each click, wraps the given ancillary in a new DeepLink and
	 * passes it to DeepLinkHandler with false as the first argument.
	 */
	public static OnClickListener createClickListener(final Ancillary ancillary, final BaseMtripActivity activity) {
		return new OnClickListener() {
			@Override public void onClick(View v) {
				DeepLinkHandler.handleLink(false, new DeepLink(ancillary), activity);
			}
		};
	}

	/**
	 * A row of the add-item menu (mtrip://add_voyage_items): its form.
	 */
	@Override public final void onItemSelected(String action) {
		// The action string is passed unchanged to TravelHelper, which opens the matching form on
		// this activity's fragment manager.
		TravelHelper.openAddItemForm(action, getSupportFragmentManager());
	}

	@Override public final void exitFlow() {
		finish();
	}

	/**
	 * Opens the link of a voyage ancillary, for LoadVoyageClickListener.
	 */
	static void openAncillaryLink(Ancillary ancillary, BaseMtripActivity activity) {
		DeepLinkHandler.handleLink(false, new DeepLink(ancillary), activity);
	}

	/**
	 * Opens the general settings, for GuideLoadClickListener.
	 */
	static void openSettings(GuideLoadVoyageActivity activity) {
		SettingsContainerFragment.show(activity.getSupportFragmentManager());
	}

	/**
	 * Routes a floating menu item, for GuideLoadActionListener.
	 */
	static void onFabItemClicked(GuideLoadVoyageActivity activity, View view) {
		// Needs floatingActions and its itemListener, so it must be called after
		// initGeneratedState and before onDestroy; otherwise it throws NullPointerException.
		activity.floatingActions.itemListener.onItemClicked(view);
	}

	/**
	 * Drops the view references and the FabMenu's own references. Background results that arrive
	 * later then find null fields and return early.
	 */
	@Override public void onDestroy() {
		super.onDestroy();
		contentContainer = null;
		welcomeLayout = null;
		headerLogo = null;
		welcomeUserText = null;
		homeButton = null;
		if (floatingActions != null) {
			floatingActions.clearReferences();
			floatingActions = null;
		}
		topBarLayout = null;
		emptyView = null;
		groupInfoName = null;
	}
}
