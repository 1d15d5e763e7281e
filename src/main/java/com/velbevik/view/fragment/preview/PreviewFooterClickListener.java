/*
 * Click handler for the preview footer's upgrade button. On each click it reads the app name
 * through AppSettings2 using the activity's application context, then calls startUpgrade with true
 * on the activity held since construction.
 */
package com.velbevik.view.fragment.preview;

import android.content.Context;
import android.view.View;

import com.velbevik.tools.AppSettings2;
import com.velbevik.view.BaseMtripActivity;

final class PreviewFooterClickListener implements View.OnClickListener {
    
    private final BaseMtripActivity activity;

    public PreviewFooterClickListener(final BaseMtripActivity activity) {
        super();
        this.activity = activity;
    }
    
    @Override
    public final void onClick(final View arg0) {
        Context applicationContext = activity.getApplicationContext();
        AppSettings2.getInstance(applicationContext);
        final String appName = AppSettings2.valueOrEmpty(AppSettings2.appName, applicationContext);
        
        activity.startUpgrade(appName, true);
    }
}
