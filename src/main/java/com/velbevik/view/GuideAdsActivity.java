/*
 * Shows one ad picture before the guide. A background query fetches the next ad as a string array,
 * and the UI thread keeps it in pubData, logs a view, resets the ad counter, loads the image and
 * posts a runnable for later. openAdLink and closeAd are static helpers that read pubData by fixed
 * index: 0 goes to the image loader, 1 is the link, 2 the item name, 3 the image id, 4 the item id
 * and 5 the category. navigateToGuide and closeAd both finish when the KY_AUTO_CLOSE extra is true
 * and otherwise start GuideActivity.
 */
package com.velbevik.view;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.velbevik.ActivityNavigator;
import com.velbevik.cdn.ImageUrls;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.AnalyticsHelper;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.BundleBuilder;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.view.component.ImageLoader;
import com.velbevik.view.fragment.poi.CameraFragment;
import com.velbevik.view.guide.GuideActivity;
import com.velbevik.view.tasks.UiAsyncTask;
import com.tahiti.R;

public class GuideAdsActivity extends BaseMtripActivity {

    /**
     * Null until the query result arrives and again after onDestroy, so the helpers test it with
     * allBlank before reading fields.
     */
    String[] pubData;
    private ImageView pictureView;


    @Override
    protected final void initGeneratedState(final Bundle pSavedInstanceState) {
        super.initGeneratedState(pSavedInstanceState);
        setContentView(R.layout.guide_ads_activity);
        findViewById(R.id.closePub).setOnClickListener(new CloseAdClickListener(this));
        pictureView = (ImageView) findViewById(R.id.pictureAttractionDescription);
        pictureView.setOnClickListener(new AdPictureClickListener(this));
        new UiAsyncTask<Void, Object, String[]>() {
            @Override
            public final Object doInBackground2 () {
                final SuggestionDao dao = SuggestionDao.getInstance(getApplicationContext());
                return GuideQueries.getNextAdPicture(dao);
            }

            @Override
            public final void onPostExecute(final Object pResult) {

                final String[] data = (String[]) pResult;
                // onDestroy clears pictureView, so a result arriving after destruction is dropped
                // here instead of touching released views.
                if (!isFinishing() && null != pictureView) {
                    // With no ad data the screen moves on to the guide at once.
                    if (null == data) {
                        navigateToGuide();
                        return;
                    }
                    pubData = data;
                    if (!TextUtils2.allBlank(pubData)) {
                        AnalyticsHelper.logViewItem(getApplicationContext(), pubData[4],pubData[2],pubData[5]);
                    }
                    final AppSettings settings =AppSettings.getInstance(getApplicationContext());
                    //Count is back to 0
                    settings.putInt("KEY_PUB_COUNT", 0);
                    final StoragePaths paths = StoragePaths.getInstance(getApplicationContext());
                    // Only an id above zero produces a relative URL; otherwise the loader gets
                    // data[0] with an empty relative path.
                    int imageId= TextUtils2.toInt(data[3],-1);
                    String relative="";
                    if (imageId>0) {
                        relative = ImageUrls.imageUrl(imageId,data[0]);
                    }
                    ImageLoader.loadWithCacheDir(data[0],relative,
                            pictureView, paths.getPicturesDir());
                    // AdsStarterRunnable runs with this activity after 10000 ms, ten seconds.
                    new Handler().postDelayed(new AdsStarterRunnable(GuideAdsActivity.this), 10000L);
                }
            }
        }.execute(new Void[0]);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pubData=null;
        pictureView=null;
    }

    final void navigateToGuide() {
        if (isFinishing()) {
            return;
        }
        if (getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
            finish();
        }
        else {
            ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
        }
    }

    static void closeAd(final GuideAdsActivity pActivity) {
        // The close event is logged only when some ad field is present; the screen is left either
        // way.
        if (!TextUtils2.allBlank(pActivity.pubData)) {
            final Context context = pActivity.getApplicationContext();
            final String[] data = pActivity.pubData;
            final String itemId = data[4];
            final String itemName = data[2];
            final String itemCategory = data[5];
            AnalyticsHelper.getAnalytics(context)
                    .logEvent("close_item",
                            new BundleBuilder().put("item_id", itemId).put("item_name", itemName).put("item_category", itemCategory).bundle);
        }
        if (pActivity.getIntent().getBooleanExtra("KY_AUTO_CLOSE", false)) {
            pActivity.finish();
            return;
        }
        ActivityNavigator.startActivityClass(GuideActivity.class, true, pActivity);
    }

    static void openAdLink(final GuideAdsActivity pActivity) {
        try {
            if (TextUtils2.allBlank(pActivity.pubData)) {
                return;
            }
            final String link = pActivity.pubData[1];
            // A blank link makes the tap do nothing. Links with the poi prefix open through
            // CameraFragment, passing 61000, and every other link opens in the internal web view.
            if (!TextUtils2.isBlank(link)) {
                final Context context = pActivity.getApplicationContext();
                final String[] data = pActivity.pubData;
                AnalyticsHelper.logViewItem(context, data[4], data[2], data[5]);
                if (link.startsWith("mtrip://poi/")) {
                    CameraFragment.showFromKey(link, 61000, pActivity);
                    return;
                }
                ActivityNavigator.openInternalWebView("", link, true, pActivity);
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }

    @Override
    public final void exitFlow() {
        //NO OP
    }
}
