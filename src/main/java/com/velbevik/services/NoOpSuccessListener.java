/*
 * Shared stateless success callback that ignores its result, so one instance serves every caller.
 */
package com.velbevik.services;

import com.google.android.gms.tasks.OnSuccessListener;

final class NoOpSuccessListener implements OnSuccessListener<Void> {
    public final static NoOpSuccessListener INSTANCE = new NoOpSuccessListener();

    @Override
    public final void onSuccess(final Void result) {

    }
}
