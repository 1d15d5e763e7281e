/*
 * Failure callback for Play services tasks that swallows every reported exception, so a failed
 * task ends with no log, retry or user feedback.
 */
package com.velbevik.services;

import android.content.Context;

import com.google.android.gms.tasks.OnFailureListener;

final class ContextFailureListener implements OnFailureListener {
    private final Context context;

    public ContextFailureListener(final Context context) {
        this.context = context;
    }

    @Override
    public final void onFailure(final Exception e) {
        //do nothing
    }
}
