/*
 * Click listener for the survey button that plays the bounce animation on the tapped view and then
 * calls onSurveyClick on the listener it was built with.
 */
package com.velbevik.view.travel.holder;

import android.view.View;

import com.velbevik.tools.ViewUtils;

final class SurveyClickListener implements View.OnClickListener {

    private final SurveyViewHolder holder;
    private final SurveyViewHolder.SurveyListener listener;

    public SurveyClickListener(SurveyViewHolder holder, SurveyViewHolder.SurveyListener listener) {
        this.holder = holder;
        this.listener = listener;
    }

    @Override
    public final void onClick(View v) {
        ViewUtils.bounceAnimate(v);
        SurveyViewHolder.SurveyListener surveyListener = listener;
        surveyListener.onSurveyClick();
    }
}
