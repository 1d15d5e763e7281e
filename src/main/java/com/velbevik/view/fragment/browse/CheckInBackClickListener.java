/*
 * Tapping the view casts the given fragment's host activity to BaseMtripActivity and calls
 * exitFlow on it, which throws ClassCastException if the host is any other activity type.
 */
package com.velbevik.view.fragment.browse;

import android.view.View;

import com.velbevik.view.BaseMtripActivity;

final class CheckInBackClickListener implements View.OnClickListener {

    private final GuideCheckInListFragment fragment;

    public CheckInBackClickListener(GuideCheckInListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        ((BaseMtripActivity) fragment.getActivity()).exitFlow();
    }
}
