/*
 * Runs journal background work. Two passes walk database cursors and queue one upload task per row
 * on the sync service, one method uploads a single picture, and one downloads an entry's image
 * into the public Downloads folder through a URL from the journal API. Another deletes a journal,
 * including its server copy when it has a share id. Upload keys are built from a user position
 * value and the file name, then lowercased with the default locale. Exceptions are logged through
 * ExceptionReporter and turned into false or null rather than rethrown.
 */
package com.velbevik.view.fragment.journal;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import com.velbevik.api.JournalApi;
import com.velbevik.background.AsyncRunner;
import com.velbevik.background.BackgroundTask;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.services.AppSyncIntentService;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.helpers.permissions.PermissionRationaleDialogs;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.model.Picture;
import com.velbevik.voyage.model.JournalEntry;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CdnUploader;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.PermissionUtils;
import com.velbevik.tools.TripHelper;
import com.velbevik.view.fragment.MtripBaseFragment;
import com.tahiti.R;

import java.io.File;
import java.util.Locale;

public final class JournalSyncHelper {

    /**
     * Returns true once every undownloaded-media row has been queued, before any task has run. A
     * null cursor queues nothing and still returns true, and a successful upload marks that entry
     * by its local id.
     */
    public static boolean syncJournalImages(final AppSyncIntentService svc) {
        try {
            try (Cursor cursor = JournalEntryQueries.getUndownloadedMediaCursor(SuggestionDao.getInstance(svc.getApplicationContext()))) {

                while (cursor != null && cursor.moveToNext()) {
                    final String imageFileName = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
                    final String localId = cursor.getString(cursor.getColumnIndex("_id"));
                    final Context context = svc.getApplicationContext();

                    // File name, local id and context are copied into finals because
                    // try-with-resources closes the cursor before the queued tasks run.
                    svc.enqueueTask(new AppSyncIntentService.SyncTask("") {
                        @Override
                        public final void run() {
                            // For position 7 and file A.JPG the key is
                            // user_pictures/7/journal/a.jpg. A null upload result counts as
                            // failure, so the entry is marked only after a non-null result.
                            this.succeeded = CdnUploader.upload("cdn.example", ("user_pictures/" + AppSettings.getInstance(context).getUserInfo(context).position + "/journal/" + imageFileName).toLowerCase(Locale.getDefault()), new File(StoragePaths.getInstance(context).journalPicPath(imageFileName)), null, context) != null;
                            if (this.succeeded) {
                                JournalEntryQueries.markEntryUploaded(localId, SuggestionDao.getInstance(svc.getApplicationContext()));
                            }

                            this.succeeded = true;
                        }
                    });
                }
            }

            return true;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }

    /**
     * Works like syncJournalImages but for unshared pictures: each queued task calls
     * uploadPicture, whose key has no journal folder.
     */
    public static boolean syncPictures(final AppSyncIntentService svc) {
        try {
            try (Cursor cursor = Picture.queryUnshared(SuggestionDao.getInstance(svc.getApplicationContext()))) {

                final Context context = SuggestionDao.getInstance(svc.getApplicationContext()).context;

                while (cursor != null && cursor.moveToNext() && svc.isCancelled()) {
                    final String fileName = cursor.getString(cursor.getColumnIndex("ZPICTURE_ZIMAGEFILENAME"));
                    svc.enqueueTask(new AppSyncIntentService.SyncTask("") {
                        @Override
                        public final void run() {
                            this.succeeded = uploadPicture(fileName, context);
                            this.succeeded = true;
                        }
                    });
                }
            }
            return true;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
    }

    /**
     * A null or empty name gives false without uploading. Otherwise the upload result is not
     * inspected, so true only means no exception was thrown; for position 7 and IMG.PNG the key is
     * user_pictures/7/img.png.
     */
    static boolean uploadPicture(String fileName, Context ctx) {
        try {
            if (fileName != null && fileName.length() > 0) {
                String key = ("user_pictures/" + AppSettings.getInstance(ctx).getUserInfo(ctx).position + "/" + fileName).toLowerCase(Locale.getDefault());
                File file = new File(StoragePaths.getInstance(ctx).journalPicPath(fileName));
                CdnUploader.upload("cdn.example", key, file, null, ctx);
                return true;
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return false;
    }

    /**
     * Runs on Android P and later, or on earlier versions when write-storage permission is
     * granted; otherwise it shows the storage rationale. The entry is looked up by image file
     * name, and its server id and status fetch a URL. A missing entry gives a null result without
     * calling the API, and when isValidBody rejects the result a toast names the file.
     */
    public static void downloadPicture(String fileName, MtripBaseFragment fragment) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P || PermissionUtils.hasPermission(fragment.getContext(), "android.permission.WRITE_EXTERNAL_STORAGE")) {
            AsyncRunner.runInBackground(new BackgroundTask() {
                @Override
                public final Object compute() throws Exception {
                    JournalEntry entry = JournalEntryQueries.getEntryByImageFile(fileName, SuggestionDao.getInstance(fragment.getContext()));
                    return entry == null ? null : JournalApi.getPresignedUrl(entry.serverId, entry.status, fragment.getContext());
                }

                @Override
                public final void onPrepare() {
                    fragment.showStatus(145);
                }

                @Override
                public final void onResult(Object result) {
                    HttpResponse<String> response = (HttpResponse) result;

                    try {
                        fragment.showMessage(145);
                        if (HttpResponse.isValidBody(response)) {
                            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(response.body));
                            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                            request.setNotificationVisibility(1);
                            Context context = fragment.getContext();
                            // The fragment may be detached by the time the URL arrives; getContext
                            // is then null and the download is not enqueued.
                            if (context != null) {
                                DownloadManager downloadManager = (DownloadManager) context.getSystemService("download");
                                downloadManager.enqueue(request);
                            }
                        } else {
                            TripHelper.showLongToast(fragment.getString(R.string.Cannot_save_the_picture_tow_points__STRING, fileName), fragment.getActivity());
                        }
                    } catch (Exception e) {
                        ExceptionReporter.logException(e, false);
                    }
                }
            });
        } else {
            PermissionRationaleDialogs.showStorageRationale(23, fragment.getChildFragmentManager(), fragment.getContext());
        }
    }

    /**
     * Calls Journal.deleteJournal, then reads the share id. A positive id triggers a server delete
     * only when the network is connected, and local share rows are removed only on success or 404,
     * so a journal already gone on the server is still cleared locally. An id of 0 or less uses
     * deleteLocalJournal instead. onResult passes TRUE, or null after an exception, to the base
     * handler and notifies a non-null listener either way.
     */
    public static void updateJournalEntry(final String id, final JournalMainFragment.JournalDismissListener listener, final DatabaseAccess dao) {
        AsyncRunner.runInBackground(new BackgroundTask() {
            @Override
            public final Object compute() throws Exception {
                return doUpdate();
            }

            private Boolean doUpdate() {
                try {
                    Journal.deleteJournal(id, dao);
                    final int shareId = Journal.getShareId(id, dao);
                    if (shareId > 0) {
                        if (CommonUtils.isNetworkConnected(dao.context)) {
                            HttpResponse<String> response = JournalApi.deleteJournal(shareId, dao.context);
                            if (response != null && (response.isSuccess() || response.hasStatus(404))) {
                                Journal.deleteByShareId(shareId, dao);
                            }
                        }
                    } else {
                        Journal.deleteLocalJournal(id, dao);
                    }

                    return Boolean.TRUE;
                } catch (Exception e) {
                    ExceptionReporter.logException(e, false);
                    return null;
                }
            }

            @Override
            public final void onResult(Object result) {
                super.onResult((Boolean) result);
                if (listener != null) {
                    listener.onDismiss();
                }
            }
        });
    }
}
