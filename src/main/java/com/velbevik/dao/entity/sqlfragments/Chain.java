package com.velbevik.dao.entity.sqlfragments;

import bolts.Continuation;
import bolts.Task;

import com.velbevik.cdn.FileFetcher;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.base.CachedEntry;
import com.velbevik.dao.entity.base.ConfigItem;
import com.velbevik.dao.entity.base.DataDownload;
import com.velbevik.tools.TextUtils2;

import java.io.IOException;
import java.util.HashMap;

/**
 * The steps of a guide file import: download a file of the guide index into the unpack directory
 * when the stored import is older, commit what was written, and record the imported version in
 * ZDATADOWNLOAD.
 */
public final class Chain {

    private Chain() {
    }

    /**
     * The file's text, or null when the entry has no url or the stored import is as new; a failed
     * download faults the task.
     */
    public static Task<String> download(CachedEntry entry, String unpackDir, HashMap<String, DataDownload> stored, int id, String file, String language, int cityId, int subject, boolean isMain, String sku, DatabaseDao dao) {
        return downloadRecord(entry, unpackDir, stored, DataDownload.create(id, file, language, cityId, subject, isMain, sku), dao);
    }

    public static Task<String> downloadRecord(CachedEntry entry, String unpackDir, HashMap<String, DataDownload> stored, DataDownload record, DatabaseDao dao) {
        if (entry == null || !entry.isAvailable() || !DataDownload.needsUpdate(stored, entry.timestamp, record.tripId, record.file, record.language, record.cityId, record.subject, record.isMain, record.sku)) {
            return Task.forResult(null);
        }
        try {
            // A blank answer is a failed download (as IndexImporter reads the index): it faults the
            // task, so that finishEntry does not record the version and the next update fetches it.
            String content = FileFetcher.fetchAndExtract(entry.url, unpackDir, dao);
            return TextUtils2.isBlank(content) ? Task.<String>forError(new IOException("Can't download: " + entry.url)) : Task.forResult(content);
        } catch (Exception e) {
            return Task.forError(e);
        }
    }

    /**
     * Downloads the main file of a configuration.
     */
    public static Task<String> downloadConfig(ConfigItem config, String unpackDir, HashMap<String, DataDownload> stored, int id, String file, boolean isMain, String sku, DatabaseDao dao) {
        return download(config != null ? config.urlMain : null, unpackDir, stored, id, file, null, -1, -1, isMain, sku, dao);
    }

    /**
     * Commits the rows written so far and passes the task on.
     */
    public static <T> Continuation<T, Task<T>> commit(final DatabaseDao dao) {
        return new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(Task<T> task) throws Exception {
                dao.commit();
                return task;
            }
        };
    }

    /**
     * After a successful import of an available entry, records its version (the entry's
     * timestamp, else now in seconds) and passes the task on.
     */
    public static <T> Continuation<T, Task<T>> finishEntry(final CachedEntry entry, final Integer id, final String file, final String language, final int cityId, final int subject, final boolean isMain, final String sku, final DatabaseDao dao, final HashMap<String, DataDownload> stored) {
        return new Continuation<T, Task<T>>() {
            @Override
            public Task<T> then(Task<T> task) throws Exception {
                if (task.isFaulted() || task.isCancelled() || entry == null || !entry.isAvailable()) {
                    return task;
                }
                DataDownload record = DataDownload.create(id != null ? id : -1, file, language, cityId, subject, isMain, sku);
                record.timestamp = entry.timestamp != null ? entry.timestamp : System.currentTimeMillis() / 1000L;
                dao.insertGroup(record);
                dao.commit();
                if (stored != null) {
                    stored.put(record.key(), record);
                }
                return task;
            }
        };
    }

    /**
     * Records the version of a configuration's main file.
     */
    public static <T> Continuation<T, Task<T>> finishConfig(ConfigItem config, Integer id, String file, int cityId, int subject, boolean isMain, String sku, DatabaseDao dao, HashMap<String, DataDownload> stored) {
        return finishEntry(config != null ? config.urlMain : null, id, file, null, cityId, subject, isMain, sku, dao, stored);
    }

    /**
     * Imports a configuration: its main file through mainTask, then its file for each language
     * through languageTask, each committed and recorded.
     */
    public static void syncConfig(HashMap<String, DataDownload> stored, ConfigItem config, String file, String sku, String[] languages, Continuation<String, Task<Void>> languageTask, Continuation<String, Task<Void>> mainTask, String unpackDir, DatabaseDao dao) {
        int id = config != null ? config.id : -1;
        downloadConfig(config, unpackDir, stored, id, file, true, sku, dao).onSuccessTask(mainTask)
                .continueWithTask(Chain.<Void>commit(dao))
                .continueWithTask(Chain.<Void>finishConfig(config, id, file, -1, -1, true, sku, dao, stored));
        for (int i = 0; languages != null && i < languages.length; i++) {
            CachedEntry entry = config != null ? config.entryFor(languages[i]) : null;
            download(entry, unpackDir, stored, id, file, languages[i], -1, -1, false, sku, dao).onSuccessTask(languageTask)
                    .continueWithTask(Chain.<Void>commit(dao))
                    .continueWithTask(Chain.<Void>finishEntry(entry, id, file, languages[i], -1, -1, false, sku, dao, stored));
        }
    }
}
