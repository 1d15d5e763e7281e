/*
 * Holds static entry points for guide actions: menu handling, augmented reality checks, and
 * background loads that open a language file, a guide book or an article. Each load runs as an
 * anonymous BackgroundTask. Its compute reads through SuggestionDao, and its onResult touches the
 * UI only while the fragment or activity is alive. openGuideBook and openArticle pair
 * postEmptyMessage(145) in onPrepare with postMessageWithArg(145) in onResult, as ContentUrlTask
 * does; ContentUrlTask calls them for mtrip tag and article URLs. appendBookingDates is a pure
 * string step that ContentUrlTask applies before routing.
 */
package com.velbevik.view.guide;

import android.content.Context;

import com.velbevik.ActivityNavigator;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.DocumentHelper;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.model.ScreenOrigin;
import com.velbevik.poi.Article;
import com.velbevik.poi.ArticleText;
import com.velbevik.poi.Subject;
import com.velbevik.poi.Trip;
import com.velbevik.tools.AppSettings2;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.BaseParseActivity;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

import java.util.Calendar;

public final class GuideActions {

    /**
     * Menu ids not listed fall through the switch and do nothing. The nearby button and the
     * augmented reality path both end in requestData, with codes 798 and 797.
     */
    public static void handleMenuClick(final MtripBaseFragment fragment, int menuId) {
        switch (menuId) {
            case R.id.nearByBtn:
                fragment.requestData(798, true, true);
                break;
            case R.id.augmentedRealityBtn:
                startAugmentedReality(fragment);
                break;
            case R.id.favoriteBtn:
                DocumentHelper.showFavoriteList(fragment.getActivity());
                break;
            case R.id.upgradeBtn: {
                Context context = fragment.getContext();
                AppSettings2.getInstance(context);
                fragment.showMessage(AppSettings2.valueOrEmpty(AppSettings2.appName, context));
                break;
            }
            case R.id.searchBtn:
                ActivityNavigator.openSuggestedItinerary(fragment.getActivity());
                break;
        }
    }

    /**
     * The checks run in order: camera, navigation sensors, then camera permission. Each failure
     * stops with a message or the rationale dialog. The rationale dialog gets request code 797,
     * the same code requestData gets once the permission is already held.
     */
    public static void startAugmentedReality(MtripBaseFragment fragment) {
        if (!CommonUtils.hasCamera(fragment.getContext())) {
            ActivityNavigator.showOkMessage(fragment.getString(R.string.No_camera_available), fragment.getActivity());
        } else if (!CommonUtils.hasNavigationSensors(fragment.getContext())) {
            ActivityNavigator.showOkMessage(fragment.getString(R.string.We_re_sorry_but_the_Augmented_Reality_feature_is_not_available_as_your_device_does_not_have_GPS_and_or_a_Compass__), fragment.getActivity());
        } else {
            if (!PermissionUtils.hasPermission(fragment.getActivity(), "android.permission.CAMERA")) {
                PermissionRationaleDialogs.showCameraRationale(797, fragment.getChildFragmentManager(), fragment.getContext());
            } else {
                fragment.requestData(797, true, true);
            }
        }
    }


    public static void openLanguageFile(final int id, final MtripBaseFragment fragment) {
        // compute gives the category name found for id under "LANGUAGE.zcode", "" when that name
        // is blank, and null after an exception. onResult passes the value unchanged to
        // showDialogWebFragment, together with id as a string.
        AsyncRunner.runInBackground(new BackgroundTask<String>() {
            @Override
            public void onResult(String result) {
                super.onResult(result);
                if (!fragment.isActivityGone()) {
                    ActivityNavigator.showDialogWebFragment(result, id + "", true, 100, false, fragment.getChildFragmentManager());
                }
            }

            @Override
            public String compute() {
                try {
                    String fileName = Article.getCategoryName(SuggestionDao.getInstance(fragment.getContext()), id, "LANGUAGE.zcode");
                    if (!TextUtils2.isBlank(fileName)) return fileName;
                    else return "";
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }
        });
    }

    // region obtenir les informations du guide
    // * ouverture du guide
    static void openGuideBook(final int id, final int fallbackTagId, final BaseParseActivity activity) {
        // Looks up the subject id linked to tag id and opens its browser list. A lookup result of
        // -1 switches to fallbackTagId, so tag 42 with no subject opens the list with the fallback
        // while still passing 42 as the second argument.
        AsyncRunner.runInBackground(new BackgroundTask<Integer>() {

            @Override
            public void onPrepare() {
                super.onPrepare();
                activity.postEmptyMessage(145);
            }

            @Override
            public Integer compute() {
                if (activity != null) {
                    return Subject.findSubjectIdByTag(id, SuggestionDao.getInstance(activity.getApplicationContext()));
                }
                return null;
            }

            @Override
            public void onResult(Integer poiTagId) {
                super.onResult(poiTagId);
                if (!activity.isFinishing()) {
                    activity.postMessageWithArg(145);
                    ActivityNavigator.openBrowserList(poiTagId != -1 ? poiTagId : fallbackTagId, id, ScreenOrigin.GUIDE, true, activity);
                }
            }
        });
    }

    static void openArticle(final int articleId, final BaseParseActivity activity) {
        AsyncRunner.runInBackground(new BackgroundTask<ArticleText>() {

            @Override
            public void onPrepare() {
                super.onPrepare();
                activity.postEmptyMessage(145);
            }

            @Override
            public ArticleText compute() {
                SuggestionDao dao = SuggestionDao.getInstance(activity.getApplicationContext());
                // The article id is first mapped to a primary key in ZARTICLE, and
                // findWithFallback loads the text for that key.
                return ArticleText.findWithFallback(SuggestionDao.findPkByTripId(articleId, "ZARTICLE", dao), dao);
            }

            @Override
            public void onResult(ArticleText articleTextEntry) {
                super.onResult(articleTextEntry);
                if (!activity.isFinishing()) {
                    activity.postMessageWithArg(145);
                    // Nothing is shown for a null entry or blank html. The base URL points the web
                    // view at the graphics directory, so relative image paths in the html resolve
                    // there.
                    if (articleTextEntry != null && !TextUtils2.isBlank(articleTextEntry.html)) {
                        String baseUrl = "file://" + StoragePaths.getInstance(activity.getApplicationContext()).getGraphicsDir();
                        ActivityNavigator.showWebDialogWithFragment(articleTextEntry.subject, articleTextEntry.html, baseUrl, -1, activity);
                    }
                }
            }
        });
    }

    /*
    * ajouter les dates à l'url utilisées pour la réservation
    */
    public static String appendBookingDates(String url, DatabaseAccess data) {
        String checkin_monthday;
        String checkin_year_month;
        String checkout_monthday;
        String checkout_year_month;

        // Only URLs with this prefix get dates; any other URL, an empty one included, is returned
        // unchanged.
        if (url.startsWith("https://m.booking.com/searchresults")) {
            Trip trip = Trip.getCurrent(data);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(trip.startDate);
            checkin_monthday = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            // Calendar.MONTH is zero-based, hence the +1. No zero padding is added, so day 5 of
            // March gives monthday 5 and a year_month ending in -3. The fields are read in the
            // device's default time zone.
            checkin_year_month = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1);

            c.setTimeInMillis(trip.endDate);
            checkout_monthday = String.valueOf(c.get(Calendar.DAY_OF_MONTH));
            checkout_year_month = c.get(Calendar.YEAR) + "-" + (c.get(Calendar.MONTH) + 1);

            if (!TextUtils2.isBlank(checkin_monthday)
                    && !TextUtils2.isBlank(checkin_year_month)
                    && !TextUtils2.isBlank(checkout_monthday)
                    && !TextUtils2.isBlank(checkout_year_month)) {
                // The parameters are joined with & after the existing URL text, followed by fixed
                // availability and sort parameters.
                url = url + "&checkin_monthday=" + checkin_monthday
                        + "&checkin_year_month=" + checkin_year_month
                        + "&checkout_monthday=" + checkout_monthday
                        + "&checkout_year_month=" + checkout_year_month
                        + "&do_availability_check=1" + "&order=popularity";
            }
        }
        return url;
    }

// endregion
}
