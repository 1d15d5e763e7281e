/*
 * Completion listener for the Firebase custom-token sign-in. On success it subscribes to a
 * messaging topic named after the stored traveler's position. On failure it shows the exception
 * message, or a generic registration error when there is none.
 */
package com.velbevik.view.date;

import android.content.Context;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.velbevik.ActivityNavigator;
import com.velbevik.poi.TravelerInfo;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.BaseMtripActivity;
import com.tahiti.R;

final class TopicSubscribeListener implements OnCompleteListener {

    private final BaseMtripActivity activity;

    public TopicSubscribeListener(BaseMtripActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onComplete(Task task) {
        // Once the activity is finishing, both the success and the failure handling are skipped.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        if (task.isSuccessful()) {
            Context context = activity.getApplicationContext();

            TravelerInfo user = AppSettings.getInstance(context).getUserInfo(context);
            // The position must be positive. For example, position 7 subscribes to topic "7",
            // while 0 or no user subscribes to nothing.
            if(user != null && user.position > 0) {

                //subscribe to topic when user could be fetched
                FirebaseMessaging.getInstance().subscribeToTopic(String.valueOf(user.position));
            }
        } else {
            Exception exception = task.getException();
            if(exception != null) {
                ActivityNavigator.showCancelMessage(exception.getMessage(), activity);
            } else {
                activity.showMessage(R.string.An_error_occurred_during__registration);
            }
        }
    }
}
