/*
 * Fills a guide fragment's header. compute returns the selected guide name in upper case and a
 * flag for augmented reality support. onResult writes the name to localTV and enables or disables
 * the fragment's AR button. onResult stops when the fragment is null, its activity is gone or its
 * view is null, and each view is set only when it exists and its value is non-null.
 */
package com.velbevik.view.guide;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.poi.GuideQueries;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.TextUtils2;
import com.tahiti.R;

import java.util.Locale;

final class GuideInfoTask extends BackgroundTask<Object[]> {
    final GuideActivityFragment guideFragment;

    GuideInfoTask(GuideActivityFragment guideFragment) {
        this.guideFragment = guideFragment;
    }

    @Override
    public void onResult(Object[] result) {
        // savoir si les informations sur le guide sont encore nécessaires
        if (guideFragment == null || guideFragment.isActivityGone()) {
            return;
        }
        GuideActivityFragment guideFragment1 = guideFragment;
        final View fragmentView = guideFragment1.getView();
        if (fragmentView == null)
            return;
        final TextView localTV = (TextView) fragmentView.findViewById(R.id.localTV);
        if (localTV != null) {
            if (result[0] != null) {
                localTV.setText(result[0].toString());
                localTV.setVisibility(View.VISIBLE);
            }
        }
        View augmentedRealityBtn1 = guideFragment1.augmentedRealityButton;
        if (augmentedRealityBtn1 != null) {
            if (result[1] != null)
                augmentedRealityBtn1.setEnabled(TextUtils2.toBoolean(result[1]));
        }
    }

    @Override
    public Object[] compute() {
        Context context = guideFragment.getContext();

        // récupère le nom du guide
        String name = GuideQueries.getSelectedGuideName(true, SuggestionDao.getInstance(guideFragment.getContext()));
        // Upper-casing uses the default locale, so "abc" becomes "ABC", but the result can differ
        // by locale.
        String upperCaseName = name.toUpperCase(Locale.getDefault());

        // préparer si le mode réalité augmentée est possible
        boolean canUseAR = CommonUtils.hasLocationPermission(context) && CommonUtils.hasCamera(context) && (CommonUtils.hasGyroscope(context));
        canUseAR = canUseAR && CommonUtils.hasCompassAndLocation(context);

        // Index 0 holds the name and index 1 the AR flag, the order in which onResult reads them.
        return new Object[]{upperCaseName, canUseAR};
    }

}
