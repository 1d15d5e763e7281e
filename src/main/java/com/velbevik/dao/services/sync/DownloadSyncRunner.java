/*
 * Queues one task on AppSyncIntentService and then drains the service queue synchronously against
 * a fixed Intent. Only when the service reports cancellation afterwards does it broadcast a code
 * chosen from the queue status, always with the tag 15.
 */
package com.velbevik.dao.services.sync;

import android.content.Intent;

import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.dao.services.ProgressListener;

public final class DownloadSyncRunner {
    private static final Intent syncIntent = new Intent("ba8.com.tahiti");

    public static void runDownloadSync(String syncType, final AppSyncIntentService service) {
        service.enqueueTask(new AppSyncIntentService.SyncTask("") {
            @Override
            public final void run() {
                // Set before any other step in the task runs, so the flag is already true when run
                // returns.
                succeeded = true;
                service.getApplicationContext();
                new ProgressListener() {
                    @Override
                    public final boolean isCancelled() {
                        return service.isCancelled();
                    }

                    @Override
                    public final void reportProgress(double[] progress, String status, GuideValidation validation) {
                        service.reportProgress(progress, status, null);
                    }
                };
            }
        });
        // The status returned by processQueue selects the broadcast code below: -1 gives 122, 0
        // gives 125, and any other value gives 121.
        int status = service.processQueue(syncIntent, true);
        // When the service is not cancelled, this runner broadcasts nothing.
        if (service.isCancelled()) {
            switch (status) {
                case -1:
                    service.broadcastWithCode(syncIntent, 122, 15);
                    break;
                case 0:
                    service.broadcastWithCode(syncIntent, 125, 15);
                    break;
                default:
                    service.broadcastWithCode(syncIntent, 121, 15);
                    break;
            }
        }
    }
}
