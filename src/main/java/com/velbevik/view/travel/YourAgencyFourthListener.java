/*
 * Click listener holding a GuideYourAgencyActivity and a GroupInfo; a click ignores the view and
 * passes both to GuideYourAgencyActivity.access$5400. Nothing else is stored or checked.
 */
package com.velbevik.view.travel;

import android.view.View;

import com.velbevik.poi.GroupInfo;

final class YourAgencyFourthListener implements View.OnClickListener {
    private final GuideYourAgencyActivity activity;
    private final GroupInfo agency;

    public YourAgencyFourthListener(GuideYourAgencyActivity guideYourAgencyActivity, GroupInfo groupInfo) {
        this.activity = guideYourAgencyActivity;
        this.agency = groupInfo;
    }

    @Override
    public final void onClick(View view) {
        GuideYourAgencyActivity.access$5400(activity, agency);
    }
}
