/*
 * Handles a failed last-location lookup started by LocationUtils.requestCurrentLocation. Its only
 * effect is a short toast saying the location could not be found.
 */
package com.velbevik.dao.services.location;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.tasks.OnFailureListener;
import com.velbevik.helpers.LifecycleHelper;
import com.velbevik.tools.TripHelper;
import com.tahiti.R;

final class LastLocationFailureListener
        implements OnFailureListener {
    private final boolean showMessage;
    private final Context context;
    private final LifecycleOwner owner;

    public LastLocationFailureListener(boolean showMessage, Context context, LifecycleOwner owner) {
        this.showMessage = showMessage;
        this.context = context;
        this.owner = owner;
    }

    @Override
    public final void onFailure(Exception e) {
        boolean showMessage = this.showMessage;
        Context context = this.context;
        LifecycleOwner lifecycleOwner = this.owner;
        // showMessage is the showError flag given to requestCurrentLocation, so a quiet request
        // fails with no UI. The result listener gets no callback from this path.
        if (showMessage) {
            String errorText = context.getString(R.string.We_are_unable_to_find_your_location);
            // The toast is tied to the activity resolved from the lifecycle owner.
            TripHelper.showShortToast(errorText, LifecycleHelper.getFragmentActivity(lifecycleOwner));
        }
    }
}
