package com.velbevik.view.fragment.trip.userreview;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velbevik.ActivityNavigator;
import com.velbevik.tools.AnalyticsReporter;
import com.velbevik.tools.NotificationHelper;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

public class UserReviewListActivity extends BaseMtripActivity {
    @Override
    public final void exitFlow() {
        // When this is the only activity in the task, finishing would leave the app, so the splash
        // screen opens instead.
        if (isTaskRoot()) {
            ActivityNavigator.openSplashScreen((Activity) UserReviewListActivity.this);
        } else {
            UserReviewListActivity.this.finish();
        }
    }

    @Override
    public final void initGeneratedState(Bundle savedInstanceState) {
        super.initGeneratedState(savedInstanceState);
        setContentView(R.layout.user_review_activity);
        getApplicationContext();
        AnalyticsReporter.logActivityView("User review list activity");
        Intent intent = getIntent();
        // -1 means no extra. A notification is cancelled only when the launching intent names one.
        if (intent != null && intent.getIntExtra("NOTIFICATION_ID", -1) != -1) {
            NotificationHelper.cancelById(getApplicationContext(), intent.getIntExtra("NOTIFICATION_ID", -1));
        }
    }
}
