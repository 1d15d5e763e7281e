/*
 * Keeps the user's travel journal in step with the server and fetches its media. syncJournal
 * deletes server copies of journals removed locally and pulls the main journal. On a full sync
 * with unsynced changes, it uploads missing pictures and videos to a CDN, then updates or creates
 * the journal remotely. It can then send a local broadcast and download entry pictures missing
 * from the picture folder. restoreSettings fetches the full journal list and merges it into the
 * database.
 */
package com.velbevik.dao.services.sync;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.velbevik.api.HttpDownloader;
import com.velbevik.api.JournalApi;
import com.velbevik.dao.BaseRepository;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SuggestionDao;
import com.velbevik.dao.journal.JournalList;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.http.HttpResponse;
import com.velbevik.poi.GuideQueries;
import com.velbevik.poi.Journal;
import com.velbevik.poi.JournalEntryQueries;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CdnUploader;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import okhttp3.Response;

public class JournalSyncTask
{
    /**
     * Shared by every broadcast from syncJournal; each call overwrites its two extras on this same
     * object.
     */
    private static final Intent syncIntent = new Intent("ba11.com.tahiti");

    /**
     * A false broadcast flag returns before both the broadcast and the media download phase. An
     * exception in the first phase also returns before downloads.
     */
    public static void syncJournal(boolean isFullSync, boolean broadcast, Context context)
    {
        DatabaseAccess db;
        String pictureDirectory;
        List<String> compareFiler;
        Cursor cursor;


        try {
            db = SuggestionDao.getInstance(context);

            AppSettings appSettings = AppSettings.getInstance(context);

            // A user position of zero or less, or no network connection, skips the whole sync.
            if (appSettings.getUserInfo(context).position <= 0 || !CommonUtils.isNetworkConnected(context)) {
                return;
            }

            // Local rows go only when the server confirms the delete or answers 404, so a failed
            // request leaves them for a later sync.
            for (Integer id : Journal.getRemovedShareIds(db)) {
                HttpResponse response = JournalApi.deleteJournal(id, db.context);
                if (response != null && (response.isSuccess() || response.code == 404)) {
                    Journal.deleteByShareId(id, db);
                }
            }

            com.velbevik.dao.journal.Journal journal = null;

            // On 404 the local journal and its entries are deleted only when this share id is
            // positive.
            int shareId = Journal.getMainShareIdRaw(db);

            HttpResponse localHttpResponse = JournalApi.getJournal(shareId, context);
            if (HttpResponse.isValidBody(localHttpResponse)) {
                // The merged journal returned here decides below whether the server copy is
                // updated or a new one is created.
                journal = Journal.syncJournal(BaseRepository.getMapper().readValue((String) localHttpResponse.body, com.velbevik.dao.journal.Journal.class), db);
            } else if (HttpResponse.isNotFound(localHttpResponse) && shareId > 0) {
                Journal.deleteWithEntries(shareId, db);
            }

            if (isFullSync && Journal.hasUnsynced(db)) {

                // Media uploads run before the journal is exported and sent.
                uploadMissingImages(context, db);

                // A journal with a positive server id is updated, and a 404 removes it locally by
                // local id and by share id. Otherwise a new journal is created, and the response
                // is saved only if successful, non-blank and not an empty JSON object.
                if (journal != null && journal.id > 0) {
                    HttpResponse response = JournalApi.updateJournal(journal.id, Journal.exportJournal(db), context);
                    if (HttpResponse.isValidBody(response)) {
                        Journal.saveJournal(BaseRepository.getMapper().readValue((String) response.body, com.velbevik.dao.journal.Journal.class), db);
                    } else if (HttpResponse.isNotFound(response)) {
                        Journal.deleteJournal(journal.idLocal, db);
                        Journal.deleteByShareId(journal.id, db);
                    }
                } else {
                    HttpResponse response = JournalApi.createJournal(Journal.exportJournal(db), context);
                    if ((response != null) && response.isSuccess() && !TextUtils2.isBlank((String) response.body) && !((String) response.body).equalsIgnoreCase("{}")) {
                        Journal.saveJournal(BaseRepository.getMapper().readValue((String) response.body, com.velbevik.dao.journal.Journal.class), db);
                    }
                }
            }
            // Returning here also skips the picture download phase below.
            if(!broadcast) {
                return;
            }

            Intent intent = syncIntent;
            intent.putExtra("HAS_GUIDE", GuideQueries.hasAppGuide(db));
            intent.putExtra("au_sync_j", isFullSync);

            androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return;
        }


        try {
            // The trailing slash lets file names be appended directly to build download targets.
            pictureDirectory = StoragePaths.getInstance(context).journalPicDir + "/";

            File folder = new File(pictureDirectory);
            folder.mkdirs();

            // Sorted so binarySearch, using the same String ordering, can test whether a file
            // already exists locally.
            compareFiler = Arrays.asList(folder.list());
            Collections.sort(compareFiler);

            cursor = JournalEntryQueries.getUndownloadedMediaCursor(db);

            try {
                // Pictures missing locally are downloaded; a 403 retries through a presigned URL.
                while (cursor != null && cursor.moveToNext()) {
                    String fileUrl = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZURL"));
                    final int entryShareId = cursor.getInt(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIDSHARE"));
                    final int journalShareId = cursor.getInt(cursor.getColumnIndex("ZJOURNAL_ZIDSHARE"));

                    final String fileName = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));

                    // Names whose canonical path leaves the picture folder, such as ones with ../
                    // segments, are skipped without being marked.
                    if (fileName != null && !isInsideFolder(folder, fileName)) {
                        continue;
                    }

                    // A missing file with a non-blank URL is downloaded asynchronously. If the
                    // file is already present, or the URL is blank, the entry is marked downloaded
                    // at once.
                    if (Collections.binarySearch(compareFiler, fileName, StringComparator.INSTANCE) < 0 && !TextUtils2.isBlank(fileUrl)) {
                        HttpDownloader.enqueueDownload(fileUrl, pictureDirectory + fileName, context, new okhttp3.Callback() {
                            @Override
                            public final void onFailure(okhttp3.Call call, IOException exception) {
                            }

                            @Override
                            public final void onResponse(okhttp3.Call call, Response response) throws IOException {
                                // A 403 gets one retry through a presigned URL built from the
                                // journal and entry share ids. A failed presign request or a
                                // network failure leaves the entry's state unchanged.
                                if (response.code() == 403) {
                                    HttpResponse presignedResponse = JournalApi.getPresignedUrl(journalShareId, entryShareId, context);
                                    if (HttpResponse.isSuccessResponse(presignedResponse)) {
                                        HttpDownloader.enqueueDownload((String) presignedResponse.body, pictureDirectory + fileName, context, new okhttp3.Callback() {
                                            @Override
                                            public final void onFailure(okhttp3.Call call, IOException exception) {
                                            }

                                            @Override
                                            public final void onResponse(okhttp3.Call call, Response response) throws IOException {
                                                JournalEntryQueries.setDownloaded(fileName, response.isSuccessful(), db);
                                            }
                                        });
                                    }
                                } else {
                                    JournalEntryQueries.setDownloaded(fileName, response.isSuccessful(), db);
                                }
                            }
                        });
                        continue;
                    }
                    JournalEntryQueries.setDownloaded(fileName, true, db);
                }
            } finally {
                // Closing right after the loop is fine because the callbacks capture only final
                // copies of the row values, never the cursor.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e){
            ExceptionReporter.logException(e, false);
        }

    }

    /**
     * Canonical paths resolve symbolic links and .. segments. The appended separator keeps a
     * sibling folder such as pics2 from matching a folder named pics. Any IOException counts as
     * outside.
     */
    private static boolean isInsideFolder(File folder, String name)
    {
        try {
            String base = folder.getCanonicalPath() + File.separator;
            return new File(folder, name).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * An entry is marked uploaded only if its picture exists and uploads with a non-null result.
     * Video entries also need uploadVideo to succeed. Missing files are skipped unmarked. Returns
     * false only when an exception escapes.
     */
    private static boolean uploadMissingImages(Context context, DatabaseAccess db)
    {
        try {

            Cursor cursor = JournalEntryQueries.getUnuploadedMediaCursor(db);
            try {
                while (cursor != null && cursor.moveToNext()) {
                    String imageFileName = cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZIMAGEFILENAME"));
                    String entryId = cursor.getString(cursor.getColumnIndex("_id"));

                    File picFile = new File(StoragePaths.getInstance(context).journalPicPath(imageFileName));

                    // Example: position 42 and IMG_A.JPG give the key
                    // user_pictures/42/journal/img_a.jpg, lower-cased with the default locale.
                    boolean result = picFile.exists() && CdnUploader.upload("cdn.guidebook.example", ("user_pictures/" + AppSettings.getInstance(context).getUserInfo(context).position + "/journal/" + imageFileName).toLowerCase(Locale.getDefault()), picFile, null, context) != null;

                    if (result) {
                        String entryType = DatabaseAccess.getString(cursor, "ZTRIPJOURNALENTRY_ZTYPE");
                        if (!"video".equalsIgnoreCase(entryType) || uploadVideo(cursor.getString(cursor.getColumnIndex("ZTRIPJOURNALENTRY_ZVIDEOFILENAME")), context)) {
                            JournalEntryQueries.markEntryUploaded(entryId, db);
                        }
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return false;
        }
        return true;
    }

    /**
     * Returns false for a blank name, a missing file, an exception or a null upload result. Videos
     * use a videos subfolder of the picture key.
     */
    private static boolean uploadVideo(String videoName, Context context) {

        if(TextUtils2.isBlank(videoName)) {
            return false;
        }

        File file = new File(StoragePaths.getInstance(context).journalPicPath(videoName));
        if(!file.exists()) {
            return false;
        }

        try {
            String key = ("user_pictures/" + AppSettings.getInstance(context).getUserInfo(context).position + "/journal/videos/" + videoName).toLowerCase(Locale.getDefault());

            return CdnUploader.upload("cdn.guidebook.example", key, new File(StoragePaths.getInstance(context).journalPicPath(videoName)), null, context) != null;
        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

        return false;
    }

    /**
     * Same position and network guard as syncJournal. Failed, blank or {} responses are ignored,
     * and exceptions are only logged.
     */
    public static void restoreSettings(Context context)
    {
        try {
            AppSettings appSettings = AppSettings.getInstance(context);

            if (appSettings.getUserInfo(context).position <= 0 || !CommonUtils.isNetworkConnected(context)) {
                return;
            }

            HttpResponse response = JournalApi.getJournals(context);
            if ((response != null) && response.isSuccess() && !TextUtils2.isBlank((String) response.body) && !((String) response.body).equalsIgnoreCase("{}")) {
                JournalList journalList = BaseRepository.getMapper().readValue((String) response.body, JournalList.class);
                Journal.syncJournals(journalList, SuggestionDao.getInstance(context));
            }

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }

    }

}
