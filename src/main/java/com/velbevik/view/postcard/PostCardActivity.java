/*
 * Hosts the postcard screen: it shows the postcard layout and logs a "Postcard" view event. On
 * leaving, it returns to the screen that launched it, or to the guide screen if that fails.
 */
package com.velbevik.view.postcard;

import android.content.Intent;
import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.guide.GuideActivity;
import com.tahiti.R;

public class PostCardActivity extends BaseMtripActivity {
    @Override

    public final void exitFlow() {
        try {
            // The launching screen passes its own intent in the KY_PARENT_INTENT extra. Restarting
            // that intent and finishing this activity returns the user there.
            startActivity((Intent) getIntent().getParcelableExtra("KY_PARENT_INTENT"));
            finish();
        } catch (Exception e) {
            // Any failure, such as a missing or unusable parent intent, is logged and the user is
            // sent to GuideActivity instead.
            ExceptionReporter.logException(e, false);
            ActivityNavigator.startActivityClass(GuideActivity.class, true, this);
        }
    }

    @Override
    public final void initGeneratedState(Bundle bundle) {
        super.initGeneratedState(bundle);
        getApplicationContext();
        AnalyticsReporter.logActivityView("Postcard");
        setContentView(R.layout.guide_post_card_activity);
    }
}
