package com.velbevik.feature;

import com.velbevik.view.BaseMtripActivity;

/**
 * "Try again" from a fragment's no-network dialog, answered as the activity answers its own
 * (tag 14778): the guide download is started again.
 */
public final class RetryHelper {

    private RetryHelper() {}

    public static void retry(BaseMtripActivity activity) {
        if (activity != null) {
            activity.openPermissions();
        }
    }
}
