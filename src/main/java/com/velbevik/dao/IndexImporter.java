/*
 * Imports one source's guide index into the local database through a RecordWriter. importIndex
 * downloads and parses the index JSON. When the stored groups show it is missing or outdated, it
 * chains Bolts tasks that apply the language configuration, the unpacked record files and the
 * group bookkeeping. It then writes an "index" DataDownload row, commits, removes the unpack
 * directory and ends the transaction in its finally block. setListener deletes local graphic files
 * that are older than the timestamps in a Guide.
 */
package com.velbevik.dao;

import android.content.Context;

import bolts.Task;
import bolts.TaskCompletionSource;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velbevik.cdn.FileFetcher;
import com.velbevik.dao.entity.City;
import com.velbevik.dao.entity.Graphic;
import com.velbevik.dao.entity.Guide;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.entity.base.DbRecord;
import com.velbevik.dao.entity.base.DataDownload;
import com.velbevik.dao.entity.base.GroupInfoStore;
import com.velbevik.dao.entity.base.GuideData;
import com.velbevik.dao.entity.base.ImportResultContinuation;
import com.velbevik.dao.entity.base.LanguageConfContinuation;
import com.velbevik.dao.entity.base.UnpackTask;
import com.velbevik.dao.entity.sqlfragments.Chain;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.dao.sqlite.RecordWriter;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.ConsoleLog;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.FileUtil;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;
import com.tahiti.R;

import java.io.File;
import java.util.HashMap;

public final class IndexImporter
extends BaseRepository {
    /**
     * This field is set on the first getInstance call; the RecordWriter keeps the Context passed
     * then.
     */
    private static IndexImporter instance;

    private IndexImporter(Context context) {
        this.dao = new RecordWriter(context);
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static IndexImporter getInstance(Context context) {
        if (instance == null) {
            instance = new IndexImporter(context);
        }
        return instance;
    }

    /**
     * Returns true after a processed index. It returns false for a blank download or a caught
     * exception. Before UnpackTask sees fileRefs, they are passed through filterStrings.
     */
    public final boolean importIndex(String[] fileRefs, String src, String unpackDir, boolean forceDownload, boolean reloading, boolean refresh, boolean skipCheck, GuideValidation validation, ProgressListener progressListener, double[] progressBoundaries) throws Exception {
        boolean failed = false;
        try {
            String processingTag = ((RecordWriter)this.getDaoHelper()).context.getString(R.string.Update_Content);
            // src is inserted unescaped into the download address.
            String url = String.format("https://storage.example/export/v2/download_index/%s.json", src);
            new StringBuilder("Donwload index ").append(url).append("|").append(TextUtils2.joinSpaces((Object[])fileRefs));
            String mainIndexJson = FileFetcher.fetchAndExtract(url, unpackDir, this);
            if (TextUtils2.isBlank(mainIndexJson)) {
                ConsoleLog.print(new StringBuilder("Can't download: ").append(url).toString());
                // On refresh, a blank download still records an "index" group for src, stamped
                // with the current converted time; without refresh nothing is written.
                if (refresh) {
                    DataDownload rootGrp = new DataDownload();
                    rootGrp.timestamp = DateUtil.convertTimeZone(System.currentTimeMillis(), false);
                    rootGrp.language = "";
                    rootGrp.isMain = false;
                    rootGrp.cityId = -1;
                    rootGrp.subject = -1;
                    rootGrp.file = "index";
                    rootGrp.sku = src;
                    this.insertGroup(rootGrp);
                }
                return false;
            }
            new StringBuilder("\n\nParsing Main====>").append(url).append("|").append(TextUtils2.joinSpaces((Object[])fileRefs));
            GuideData guide = new ObjectMapper().readValue(mainIndexJson, GuideData.class);
            new StringBuilder("\n\nStart importing ====>").append(url).append("|").append(TextUtils2.joinSpaces((Object[])fileRefs));
            // The stored groups for src are passed to the version check and to every task below.
            HashMap<String, DataDownload> groupMap = this.queryMapByKey(src);
            // an index that is already up to date is not imported again
            if (skipCheck || !this.isGuideComplete(src, false, refresh) || DataDownload.needsUpdate(groupMap, Long.valueOf(guide.timestamp), -1, "index", "", -1, -1, false, src)) {
                // The language configuration chain goes download, LanguageConfContinuation,
                // commit, then finishConfig. A null languageConf is passed with id -1.
                Chain.downloadConfig(guide.languageConf, unpackDir, groupMap, guide.languageConf != null ? guide.languageConf.id : -1, "language_conf", false, "", this).onSuccessTask(new LanguageConfContinuation(this)).continueWithTask(Chain.commit(this)).continueWithTask(Chain.finishConfig(guide.languageConf, guide.languageConf != null ? guide.languageConf.id : -1, "language_conf", -1, -1, false, "", this, groupMap));
                TaskCompletionSource<String[]> tcs = new TaskCompletionSource<String[]>();
                try {
                    // If filterStrings throws, its error is set on the task in place of a result.
                    tcs.setResult(this.filterStrings(fileRefs, src));
                    Task<String[]> indexCt = tcs.getTask();
                    UnpackTask unpackTask = new UnpackTask(guide, groupMap, unpackDir, this, progressListener, validation, processingTag, progressBoundaries);
                    // UnpackTask imports the records from the filtered list,
                    // ImportResultContinuation handles the outcome, and GroupInfoStore follows
                    // with forceDownload, refresh and reloading passed through.
                    Task<Void> importRecords = indexCt.onSuccessTask(unpackTask).continueWith(new ImportResultContinuation(this, src));
                    GroupInfoStore saveToDb = new GroupInfoStore(guide, progressListener, groupMap, src, unpackDir, this, forceDownload, false, refresh, reloading, false, false, validation, processingTag, progressBoundaries);
                    importRecords.continueWith(saveToDb);
                }
                catch (Exception e) {
                    tcs.setError(e);
                }
            }
            progressListener.reportProgress(new double[]{20.0, 20.0}, processingTag, validation);
            DataDownload group = new DataDownload();
            // The guide timestamp is stored only when isGuideComplete holds; otherwise the group gets
            // -1.
            group.timestamp = this.isGuideComplete(src, false, refresh) ? guide.timestamp : -1;
            group.language = "";
            group.isMain = false;
            group.cityId = -1;
            group.subject = -1;
            group.file = "index";
            group.sku = src;
            this.insertGroup(group);
            this.commit();
            // The unpack directory is removed only on this success path; a blank download or an
            // exception leaves it on disk.
            FileUtil.deleteRecursively(new File(unpackDir));
            return true;
        }
        catch (Exception e) {
            // a failure while importing is logged and reported to the caller as false
            failed = true;
            ExceptionReporter.logException(e, false);
            return false;
        }
        finally {
            // The transaction is marked successful on every exit path, including the early false
            // return, except caught exceptions, where it is ended unmarked so its writes roll back.
            if (!failed) {
                this.getDaoHelper().commit();
            } else {
                this.getDaoHelper().rollback();
            }
        }
    }

    @Override
    public final boolean isAvailable() {
        return true;
    }

    /**
     * Casts the record to Guide and removes stale graphics from the graphics directory, for each
     * city and for the guide itself. Another record type throws ClassCastException, which is
     * logged. When the dao is not a RecordWriter, nothing happens.
     */
    @Override
    public final void setListener(DbRecord dbRecord) {
        try {
            Guide guide = (Guide)dbRecord;
            if (this.dao instanceof RecordWriter) {
                String picsDir = StoragePaths.getInstance(((RecordWriter)this.dao).context).getGraphicsDir() + "/";
                if (guide.cities != null) {
                    for (City city : guide.cities) {
                        IndexImporter.deleteStaleFiles(city.graphic, picsDir);
                    }
                }
                IndexImporter.deleteStaleFiles(guide.graphics, picsDir);
                return;
            }
        }
        catch (Exception e) {
            ExceptionReporter.logException(e, false);
            return;
        }
    }

    /**
     * updatedTimestamp is compared in seconds against lastModified in milliseconds divided by
     * 1000. A file modified at 5000 ms is deleted for a timestamp of 6 and kept for 5. A missing
     * file reports 0, so any positive timestamp leads to a delete call on it. Null arrays and null
     * entries are skipped.
     */
    private static void deleteStaleFiles(Graphic[] graphics, String picsDir) {
        if (graphics == null) {
            return;
        }
        for (Graphic gggg : graphics) {
            if (gggg == null) continue;
            File oldFile = new File(picsDir + gggg.realPath);
            if (gggg.updatedTimestamp <= oldFile.lastModified() / 1000) continue;
            oldFile.delete();
        }
    }
}
