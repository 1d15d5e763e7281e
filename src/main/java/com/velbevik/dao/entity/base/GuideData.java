/*
 * Holds a guide's download manifest, which Jackson maps from JSON keys onto ConfigItem and
 * CachedEntry fields, and imports it into the local database through bolts Task chains. syncAll
 * downloads the main entry first, then chains a commit, guide preparation, the active-flag SQL and
 * syncGuide. syncConfigs handles the configuration lists. syncGuide walks the per-city subject
 * files, guide POIs, preview POIs, languages, currency, articles, relations and street and station
 * names. Most steps are Chain.download or Chain.syncConfig followed by a commit and a finishEntry
 * or finishConfig, sharing one hashmap and one progressCounter. The static save methods parse a
 * task's String result for entity importers.
 */
package com.velbevik.dao.entity.base;

import bolts.Task;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.velbevik.dao.DatabaseDao;
import com.velbevik.dao.entity.Article;
import com.velbevik.dao.entity.ArticleCategory;
import com.velbevik.dao.entity.ArticleCategoryTranslation;
import com.velbevik.dao.entity.CityType;
import com.velbevik.dao.entity.CityTranslation;
import com.velbevik.dao.entity.Currency;
import com.velbevik.dao.entity.Description;
import com.velbevik.dao.entity.Guide;
import com.velbevik.dao.entity.GuideScreenItem;
import com.velbevik.dao.entity.GuideValidation;
import com.velbevik.dao.entity.Language;
import com.velbevik.dao.entity.PeriodType;
import com.velbevik.dao.entity.Poi;
import com.velbevik.dao.entity.PoiRelation;
import com.velbevik.dao.entity.PriceCategory;
import com.velbevik.dao.entity.SortKey;
import com.velbevik.dao.entity.SourceType;
import com.velbevik.dao.entity.StationName;
import com.velbevik.dao.entity.StreetName;
import com.velbevik.dao.entity.Subject;
import com.velbevik.dao.entity.Tag;
import com.velbevik.dao.entity.Translation;
import com.velbevik.dao.entity.sqlfragments.Chain;
import com.velbevik.dao.services.ProgressListener;
import com.velbevik.tools.Placeholder;
import com.velbevik.tools.TextUtils2;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * JSON keys that have no matching property are skipped during deserialization instead of failing
 * it, so the manifest can carry extra entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)

public class GuideData
{
    /**
     * Passed to Chain.syncConfig by syncConfigs under the file name article_category_conf.
     */
    @JsonProperty("article_category_conf")
    public ConfigItem articleCategoryConf;
    @JsonProperty("articles")
    public ConfigItem articles;
    /**
     * Keyed by city primary key as text. syncGuide parses each key with Integer.valueOf, so a
     * non-numeric key makes it throw NumberFormatException.
     */
    @JsonProperty("cities")
    public HashMap<String, CityConfig> cities;
    /**
     * Downloaded by syncGuide under the file name currency and fed to CurrencyTask.
     */
    @JsonProperty("currency")
    public CachedEntry currency;
    /**
     * Synced by syncGuide with GuidePoisSuccess and GuidePoisFailure before the preview POIs.
     */
    @JsonProperty("guide_pois")
    public ConfigItem guide_pois;
    @JsonProperty("language_conf")
    public ConfigItem languageConf;
    /**
     * Keyed by language code; syncGuide looks up one entry per requested code, and a missing code
     * gives a null entry to Chain.download.
     */
    @JsonProperty("languages")
    public HashMap<String, CachedEntry> languages;
    /**
     * The first entry syncAll downloads; every later step of the guide sync hangs off its task
     * chain.
     */
    @JsonProperty("main")
    public CachedEntry main;
    @JsonProperty("period_type_conf")
    public ConfigItem period_type_conf;
    @JsonProperty("poi_relations")
    public CachedEntry poi_relations;
    /**
     * When syncGuide loads preview POIs it nulls this entry's timestamp before the download.
     */
    @JsonProperty("preview_pois")
    public CachedEntry preview_pois;
    @JsonProperty("price_category_conf")
    public ConfigItem price_category_conf;
    @JsonProperty("screen_item_conf")
    public ConfigItem screen_item_conf;
    /**
     * An array rather than a single item: syncConfigs syncs each element separately, all under the
     * same file name sort_key_conf.
     */
    @JsonProperty("sort_key_conf")
    public ConfigItem[] sort_key_conf;
    @JsonProperty("source_conf")
    public ConfigItem source_conf;
    @JsonProperty("subject_conf")
    public ConfigItem subject_conf;
    @JsonProperty("tag_conf")
    public ConfigItem tag_conf;
    @JsonProperty("timestamp")
    public long timestamp;

    /**
     * A failure of the first write is ignored, while an exception from saveJson propagates. The
     * antecedent's result must be a String. Always returns null.
     */
    static Task clearThenSaveJson(DatabaseDao dao, Task task)
            throws Exception
    {
        // The CityType record is written in its own try so that a failure there still lets the
        // Guide JSON be saved.
        try
        {
            dao.updateRecord(CityType.createCityAreaType(), -1);
        }
        catch (Exception exception)
        {
        }
        try
        {
            // Any failure from saveJson leaves this method through the rethrow below, so the null
            // return is reached only after a successful save.
            dao.saveJson((String)task.getResult(), Guide.class);
        }
        catch (Exception exception1)
        {
            throw exception1;
        }
        return null;
    }

    /**
     * Stores one StationName per key of the object, with name from optString and sku set to
     * sku. A blank result writes nothing and leaves entry.timestamp untouched.
     */
    static Task saveNames(String sku, DatabaseDao dao, CachedEntry entry, Task task)
            throws Exception
    {
        String json = (String)task.getResult();
        if (!TextUtils2.isBlank(json))
        {
            // Malformed JSON makes the JSONObject constructor throw before any record is written.
            JSONObject object = new JSONObject(json);
            Placeholder placeholder = new Placeholder();
            try
            {

                // An exception stops the loop and is rethrown, so the timestamp below is not
                // set.
                for (Iterator iterator = object.keys(); iterator.hasNext();)
                {
                    // org.json gives no fixed key order, so records are written in whatever order
                    // the keys come out.
                    String name = (String)iterator.next();
                    StationName model = new StationName();
                    model.key = name;
                    // optString turns a non-string value into its text form and gives an empty
                    // string when the value is missing.
                    model.name = object.optString(name);
                    model.sku = sku;
                    dao.updateRecord(model, -1);
                }

            }
            catch (Exception exception) {
                throw exception;
            }

            // Stored in whole seconds, for example 12345678 ms becomes 12345. This line is reached
            // only after every key was written.
            entry.timestamp = (System.currentTimeMillis()) / 1000L;
        }
        return null;
    }

    /**
     * Works like saveNames, but writes StreetName rows whose city field holds guideReference. It
     * returns the local result, which is never assigned and so stays null. A blank result writes
     * nothing and leaves entry.timestamp unchanged.
     */
    static Task saveStrings(String guideReference, DatabaseDao dao, CachedEntry entry, Task task)
            throws Exception
    {
        Task result = null;
        String json = (String)task.getResult();
        if (!TextUtils2.isBlank(json))
        {
            JSONObject object = new JSONObject(json);
            Placeholder placeholder = new Placeholder();
            try
            {

                for (Iterator iterator = object.keys(); iterator.hasNext();)
                {
                    String name = (String)iterator.next();
                    StreetName model = new StreetName();
                    model.key = name;
                    model.name = object.optString(name);
                    // Every street of this payload is tied to the guide reference passed in, not
                    // to a city id from the JSON.
                    model.city = guideReference;
                    dao.updateRecord(model, -1);
                }

            }
            catch (Exception exception) {
                throw exception;
            }

            entry.timestamp = (System.currentTimeMillis()) / 1000L;
        }
        return result;
    }

    /**
     * Starts the per-guide download chains in a fixed order: city subject files (only when cities
     * is set and one of the two up-to-date flags is false), guide POIs, preview POIs, each
     * language, currency, articles, POI relations, then street and station names. The chains are
     * started and not awaited here. Every path returns null, and checked exceptions from the steps
     * outside the final try propagate to the caller. progressCounter must have two slots whenever
     * it is used.
     */
    final Task syncGuide(HashMap hashmap, String languages[], String guideReference, String unpackDir, DatabaseDao dao, boolean loadPreviewPois, boolean subjectsOnly, boolean citiesUpToDate, boolean subjectsUpToDate, ProgressListener listener, GuideValidation validation, String progressKey, double progressCounter[])
            throws Exception
    {

        if(listener != null && validation != null)
            listener.reportProgress(progressCounter, progressKey, validation);

        if( cities != null && (!citiesUpToDate || !subjectsUpToDate) )
        {
            // The subject ids this guide uses; the same list is paired with every city below.
            ArrayList<Integer> arraylist = dao.queryIds(guideReference, subjectsOnly);
            if(progressCounter != null)
            {
                // Adds one unit of expected work per city and subject pair, for example 3 cities
                // and 4 ids add 12 to progressCounter[0]; each pair later adds 1 to
                // progressCounter[1] when a listener and validation are given.
                progressCounter[0] += (double) (cities.entrySet().size() * arraylist.size());
            }
            for(Iterator<Map.Entry<String, CityConfig>> iterator = cities.entrySet().iterator(); iterator.hasNext();)
            {
                if(listener != null && !listener.isCancelled())
                    return null;
                Map.Entry<String, CityConfig> entry = iterator.next();
                CityConfig cityconfig = entry.getValue();
                String cityPk = entry.getKey();
                // An empty id list means no pair exists, so every city is skipped without any
                // download.
                if(arraylist == null || arraylist.isEmpty())
                    continue;
                Integer cityPkInteger = Integer.valueOf(cityPk);
                // One instance per city, handed to the row, load and popularity tasks of all that
                // city's subjects so they share it.
                Placeholder placeholder = new Placeholder();
                Iterator<Integer> iterator1 = arraylist.iterator();
                while(iterator1.hasNext())
                {
                    Integer subjectId = iterator1.next();
                    if(subjectId == null)
                        continue;
                    if(listener != null && !listener.isCancelled())
                        break;
                    if(listener != null && validation != null)
                    {
                        double double1 = progressCounter[1];
                        progressCounter[1] = 1.0 + double1;
                        listener.reportProgress(progressCounter, progressKey, validation);
                    }
                    // Looked up by the subject id as text. A missing item yields null, and the
                    // calls below then use id -1 and null download entries.
                    ConfigItem configitem = (ConfigItem)cityconfig.subjects.get(subjectId.toString());
                    String loopLanguage;
                    for(int i = 0;i < (languages).length; i++)
                    {
                        loopLanguage = languages[i];
                        if(listener != null && !listener.isCancelled())
                            break;
                        CachedEntry tempConf;
                        if(configitem != null)
                        {
                            tempConf = configitem.entryFor(loopLanguage);
                        }
                        else
                        {
                            tempConf = null;
                        }
                        // The translation task runs only when the download succeeds, but
                        // finishEntry is chained with continueWithTask, so it runs whatever the
                        // outcome of the earlier steps.
                        Chain.download(tempConf, unpackDir, hashmap, configitem != null ? configitem.id : -1, "cities", loopLanguage, cityPkInteger.intValue(), subjectId.intValue(), false, guideReference, dao)
                                .onSuccessTask(new CityRowTask(placeholder, cityPk, cityPkInteger, subjectId, loopLanguage, dao))
                                .continueWithTask(Chain.finishEntry(tempConf, Integer.valueOf(configitem != null ? configitem.id : -1), "cities", loopLanguage, cityPkInteger.intValue(), subjectId.intValue(), false, guideReference, dao, hashmap));
                    }

                    if(listener != null && !listener.isCancelled())
                        break;
                    // Describes the main cities file for this city and subject: no language,
                    // isMain true, keyed the same way the hashmap is.
                    DataDownload dbrecord = DataDownload.create(configitem != null ? configitem.id : -1, "cities", null, cityPkInteger.intValue(), subjectId.intValue(), true, guideReference);
                    // When the hashmap already has this file's key but no main URL is available
                    // now, the city's POIs for the subject are passed to Poi.deactivateStaleRows;
                    // errors there are ignored so the sync goes on.
                    if(hashmap.containsKey(dbrecord.key()) && (configitem == null || configitem.urlMain == null || !configitem.urlMain.isAvailable()))
                    {
                        try
                        {
                            int cityIdIntegerEqv = -1;
                            if(!TextUtils2.isBlank(cityPk))
                                cityIdIntegerEqv = cityPkInteger.intValue();
                            Poi.deactivateStaleRows(cityIdIntegerEqv, subjectId.intValue(), dao);
                        }
                        catch (Exception exception) { }
                    }

                    // The main file goes through downloadRecord with the DataDownload built above,
                    // and its chain ends with finishConfig (isMain true) rather than finishEntry.
                    Chain.downloadRecord(configitem != null ? configitem.urlMain : null, unpackDir, hashmap, dbrecord, dao).onSuccessTask(new CityLoadTask(placeholder, cityPk, cityPkInteger, subjectId, dao, listener)).continueWithTask(Chain.finishConfig(configitem, Integer.valueOf(configitem != null ? configitem.id : -1), "cities", cityPkInteger.intValue(), subjectId.intValue(), true, guideReference, dao, hashmap));
                    // Popularity data is fetched per city and subject pair with no language;
                    // finishEntry is called with the same null entry when the item is missing.
                    Chain.download(configitem != null ? configitem.poiPopularities : null, unpackDir, hashmap, configitem != null ? configitem.id : -1, "poi_popularities", null, cityPkInteger.intValue(), subjectId.intValue(), true, guideReference, dao).onSuccessTask(new PoiPopularityTask(placeholder, dao)).continueWithTask(Chain.finishEntry(configitem != null ? configitem.poiPopularities : null, Integer.valueOf(configitem != null ? configitem.id : -1), "poi_popularities", null, cityPkInteger.intValue(), subjectId.intValue(), true, guideReference, dao, hashmap));
                }


            }

        }
        {
            if(listener != null && validation != null)
            {
                double d1=progressCounter[1];
                progressCounter[1] = d1+1;
                listener.reportProgress(progressCounter, progressKey, validation);
            }
            // Guide POIs use an empty string where the articles call further down passes
            // guideReference.
            Chain.syncConfig(hashmap, guide_pois, "guide_pois", "", languages, new GuidePoisSuccess(dao), new GuidePoisFailure(dao), unpackDir, dao);
            if(listener != null && validation != null)
            {
                double d2=progressCounter[1];
                progressCounter[1] = d2+1;
                listener.reportProgress(progressCounter, progressKey, validation);
            }
            // Without preview POIs, no download happens. Instead a DataDownload row for
            // preview_pois is inserted and committed, stamped with the current time in seconds,
            // with an empty language and -1 for city and subject. Insert or commit errors are
            // ignored.
            if(!loadPreviewPois)
            {
                try
                {
                    DataDownload dbrecord1 = new DataDownload();
                    dbrecord1.timestamp = (System.currentTimeMillis()) / 1000L;
                    dbrecord1.language = "";
                    dbrecord1.isMain = false;
                    dbrecord1.cityId = -1;
                    dbrecord1.subject = -1;
                    dbrecord1.file = "preview_pois";
                    dbrecord1.sku = guideReference;
                    dao.insertGroup(dbrecord1);
                    dao.commit();
                }
                catch (Exception exception1) { }

            }
            else
            {

                if(preview_pois != null)
                {
                    preview_pois.timestamp = null;
                }
                // PreviewPoisTask runs only on a successful download. The commit and finishEntry
                // after it are chained with continueWithTask, so they run even when the download
                // or import fails.
                Chain.download(preview_pois, unpackDir, hashmap, -1, "preview_pois", null, -1, -1, false, guideReference, dao).onSuccessTask(new PreviewPoisTask(guideReference, dao, loadPreviewPois)).continueWithTask(Chain.commit(dao)).continueWithTask(Chain.finishEntry(preview_pois, Integer.valueOf(-1), "preview_pois", null, -1, -1, false, guideReference, dao, hashmap));
            }
            if(listener != null && validation != null)
            {
                double d3=progressCounter[1];
                progressCounter[1] = d3+1;
                listener.reportProgress(progressCounter, progressKey, validation);
            }
        }
        String loopLang;
        // The bare languages here is the parameter array of codes, while this.languages below is
        // the manifest map of per-language entries.
        for(int i = 0;i < (languages).length; i++)
        {
            loopLang = languages[i];
            if(listener != null && !listener.isCancelled())
                return null;
            CachedEntry temp;
            if(this.languages != null)
            {
                temp = this.languages.get(loopLang);
            }
            else
            {
                temp = null;
            }
            // Language files are fetched with isMain true. LanguageTask gets the listener, and the
            // commit and finishEntry run whatever the import outcome.
            Chain.download(temp, unpackDir, hashmap, -1, "languages", loopLang, -1, -1, true, guideReference, dao).onSuccessTask(new LanguageTask(dao, listener)).continueWithTask(Chain.commit(dao)).continueWithTask(Chain.finishEntry(temp, Integer.valueOf(-1), "languages", loopLang, -1, -1, true, guideReference, dao, hashmap));
        }

        {
            if(listener != null && validation != null)
            {
                double d1 = progressCounter[1];
                progressCounter[1] = 1.0 + d1;
                listener.reportProgress(progressCounter, progressKey, validation);
            }
            if(listener == null || listener.isCancelled())
            {
                // Currency has no language and no city or subject, so it is fetched once per guide
                // with -1 ids.
                Chain.download(currency, unpackDir, hashmap, -1, "currency", null, -1, -1, false, guideReference, dao).onSuccessTask(new CurrencyTask(dao)).continueWithTask(Chain.commit(dao)).continueWithTask(Chain.finishEntry(currency, Integer.valueOf(-1), "currency", null, -1, -1, false, guideReference, dao, hashmap));
            }
            if(listener != null && validation != null)
            {
                double d3=progressCounter[1];
                progressCounter[1] = d3+1;
                listener.reportProgress(progressCounter, progressKey, validation);
            }
            if(listener == null || listener.isCancelled())
                Chain.syncConfig(hashmap, articles, "articles", guideReference, languages, new ArticlesSuccess(dao), new ArticlesFailure(guideReference, dao), unpackDir, dao);
            if(listener != null && validation != null)
            {
                double d3=progressCounter[1];
                progressCounter[1] = d3+1;
                listener.reportProgress(progressCounter, progressKey, validation);
            }
            if(listener == null || listener.isCancelled())
            {
                // POI relations are fetched once per guide and, after a successful download, go to
                // PoiRelationsTask before the commit.
                Chain.download(poi_relations, unpackDir, hashmap, -1, "poi_relations", null, -1, -1, false, guideReference, dao).onSuccessTask(new PoiRelationsTask(dao)).continueWithTask(Chain.commit(dao)).continueWithTask(Chain.finishEntry(poi_relations, Integer.valueOf(-1), "poi_relations", null, -1, -1, false, guideReference, dao, hashmap));
            }
            if(listener != null && !listener.isCancelled())
                return null;
            String as[];
            try
            {
                as = dao.listNames(guideReference);
                if(listener != null && !listener.isCancelled())
                    return null;
                if(listener != null && validation != null)
                {
                    // Reports the counter as it was before this step.
                    double[] snapshot = new double[2];
                    snapshot[0] = progressCounter[0];
                    double d4 = progressCounter[1];
                    // The shared counter moves on by one, while the listener sees the snapshot
                    // taken before the increment.
                    progressCounter[1] = d4 + 1.0;
                    snapshot[1] = d4;
                    listener.reportProgress(snapshot, progressKey, validation);
                }
                // A fresh entry with only url set, so street names are never taken from the
                // manifest fields.
                CachedEntry custCachedEntity = new CachedEntry();
                custCachedEntity.url = as != null && as.length > 1 && !subjectsOnly ? as[0] : null;
                // StreetNamesTask receives the same entry object that finishEntry later gets, so a
                // timestamp set during the import is visible to finishEntry.
                Chain.download(custCachedEntity, unpackDir, hashmap, -1, "street_names", null, -1, -1, false, guideReference, dao).onSuccessTask(new StreetNamesTask(guideReference, dao, custCachedEntity)).continueWithTask(Chain.commit(dao)).continueWithTask(Chain.finishEntry(custCachedEntity, Integer.valueOf(-1), "street_names", null, -1, -1, false, guideReference, dao, hashmap));
                if(listener != null && !listener.isCancelled())
                    return null;
                if(listener != null && validation != null)
                {
                    double[] snapshot = new double[2];
                    snapshot[0] = progressCounter[0];
                    double d5 = progressCounter[1];
                    progressCounter[1] = d5 + 1.0;
                    snapshot[1] = d5;
                    listener.reportProgress(snapshot, progressKey, validation);
                }
                CachedEntry stationEntry = new CachedEntry();
                // Same rule as street names, but this takes the second name in the array.
                stationEntry.url = as != null && as.length > 1 && !subjectsOnly ? as[1] : null;
                Chain.download(stationEntry, unpackDir, hashmap, -1, "station_names", null, -1, -1, false, guideReference, dao).onSuccessTask(new StationNamesTask(guideReference, dao, stationEntry)).continueWithTask(Chain.commit(dao)).continueWithTask(Chain.finishEntry(stationEntry, Integer.valueOf(-1), "station_names", null, -1, -1, false, guideReference, dao, hashmap));
            }
            catch (Exception exception5)
            {
            }
            // Reached after both name chains are started, or after an exception in the try was
            // swallowed.
            return null;
        }

    }

    /**
     * Sets active and hidden flags with raw SQL, comparing guideSku with ZGUIDE.zsku. Always
     * returns null, even after a failed statement, so a failure here never faults the task.
     */
    static Task updateActiveFlags(DatabaseDao dao, boolean fullSync, boolean subjectsOnly, String guideSku)
            throws Exception
    {
        // Quotes are doubled because the value is spliced into SQL string literals below. A null
        // guideSku is appended by StringBuilder as the text null, so zsku is compared with 'null'.
        String sku = escapeSql(guideSku);
        // The full path reconciles subject, ancillary and POI flags against the main voyage; the
        // other path only activates subjects.
        if(fullSync && !subjectsOnly)
        {
            try
            {
                // ifnull turns a missing main voyage into -1, so every inactive subject is
                // switched on only when no zvoyage row has zismain=1. Its failure is ignored on
                // its own and does not stop the statements below.
                dao.execSql(" update zsubject set zisactive=1 where zisactive!=1  and ifnull( ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1),-1)==-1 ");
            }
            catch(Exception exception)
            {

            }
            try
            {
                // When a main voyage with a positive id exists, the subjects in this guide's
                // subject config are switched off first, so the next statements can switch back on
                // only those the voyage lists.
                dao.execSql((new StringBuilder()).append("update zsubject set zisactive=0  where  zisactive=1  and zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZGUIDE.zsku='").append(sku).append("' ) and ifnull( ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1),-1)>0 ").toString());
                // Every ancillary is switched off, then the commit below takes place before the
                // voyage's active ancillaries are switched back on.
                dao.execSql("update zAncillary set zisactive=0 where zisactive=1 ");
                dao.commit();
                // Only the first main voyage found is used; its active items of type Ancillary and
                // Subject are reactivated.
                dao.execSql(" update ZANCILLARY set ZISACTIVE=1 WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='Ancillary' )");
                dao.execSql(" update ZSUBJECT set ZISACTIVE=1 WHERE ZIDMTRIP IN ( select ZACTIVEITEM.ZIDMTRIP FROM ZACTIVEITEM WHERE ZVOYAGEID IN ( select zvoyage.zidmtrip FROM zvoyage WHERE zvoyage.zismain=1 LIMIT 1) AND ZISACTIVE=1 AND ZACTIVEITEMTYPE='Subject')");
                dao.commit();
                // A guide subject tied to an ancillary (ZANCILLARY>0) stays active only if that
                // ancillary came out active from the step above.
                dao.execSql((new StringBuilder()).append("update ZSUBJECT set ZISACTIVE=0 WHERE ZISACTIVE=1 and ZANCILLARY>0  AND ZANCILLARY NOT IN ( SELECT ZIDMTRIP FROM ZANCILLARY where ZISACTIVE=1) and zsubject.zidmtrip in  ( select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject  where ZGUIDE.zsku='").append(sku).append("' )").toString());
                dao.commit();
                // Copies affiliate ids from the main voyage's active items onto every ancillary; a
                // correlated subquery with no matching row sets the column to NULL.
                StringBuilder stringbuilder = (new StringBuilder()).append("update zancillary set ZAFFILIATE_ID=(select ZAFFILIATEID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) and zactiveitemtype='Ancillary' and zancillary.zidmtrip=zactiveitem.zidmtrip ), ZAFFILIATE_SUB_ID=(select ZAFFILIATESUBID from zactiveitem where zvoyageid=( select zvoyage.zidmtrip from zvoyage where zvoyage.zismain=1 limit 1) and zactiveitemtype='Ancillary' and zancillary.zidmtrip=zactiveitem.zidmtrip  )");
                dao.execSql(stringbuilder.toString());
            }
            catch(Exception exception1)
            {
                // A failure anywhere in this block returns at once, so the POI hidden-flag updates
                // below are skipped.
                return null;
            }
        }
        else
            try
            {
                // With subjectsOnly, only subjects in this guide's subject config are activated;
                // otherwise every inactive subject is.
                if(subjectsOnly)
                    dao.execSql((new StringBuilder()).append("update zsubject set zisactive=1 where  ZISACTIVE!=1  and zsubject.zidmtrip in ( select distinct ZSUBJECTCONFITEM.zsubject from zguide  left join ZSUBJECTCONFITEM on ZSUBJECTCONFITEM.ZSUBJECTCONF=ZGUIDE.ZSUBJECTCONF  left join zsubject on zsubject.zidmtrip=ZSUBJECTCONFITEM.zsubject where ZGUIDE.zsku='").append(sku).append("' )").toString());
                else
                    dao.execSql("update zsubject set zisactive=1 where zisactive!=1 ");
            }
            catch(Exception exception)
            {
                return null;
            }

        try
        {

            // Unhides active POIs with a positive zidmtrip in the guide's cities whose category
            // appears in the guide's subject-config category list.
            dao.execSql((new StringBuilder()).append("update zpoi set zhidden=0 where  zpoi.zidmtrip>0  and zpoi.z_pk in ( SELECT zpoi.z_pk       FROM ZGUIDE            LEFT JOIN            ZCITY CITY ON CITY.zguide = zguide.zidmtrip            LEFT JOIN            ZPOI ON ZPOI.ZCITY = CITY.zidmtrip      WHERE ZGUIDE.zsku ='").append(sku).append("'  AND zpoi.zidmtrip > 0    AND ZPOI.ZISACTIVE = 1   AND zpoi.ZHIDDEN  = 1    AND zpoi.zcategory IN (                SELECT zsubjectconfcategoryitem.ZCATEGORY                  FROM ZGUIDE                       LEFT JOIN                       zsubjectconfcategoryitem ON zsubjectconfcategoryitem.zsubjectconf = zguide.zsubjectconf                 WHERE ZGUIDE.zsku ='").append(sku).append("'            ) )").toString());
            // Hides the active POIs of those cities whose category is outside that list; ifnull
            // treats a NULL zhidden as visible, so such rows are hidden too.
            dao.execSql((new StringBuilder()).append("update zpoi set zhidden=1 where  zpoi.zidmtrip>0  and zpoi.z_pk in ( SELECT zpoi.z_pk  FROM ZGUIDE LEFT JOIN ZCITY CITY ON CITY.zguide = zguide.zidmtrip LEFT JOIN ZPOI ON ZPOI.ZCITY = CITY.zidmtrip WHERE  ZGUIDE.zsku='").append(sku).append("'  and zpoi.zidmtrip>0  AND ZPOI.ZISACTIVE = 1  AND ifnull(zpoi.ZHIDDEN, 0) != 1  and zpoi.zcategory not in  (               SELECT zsubjectconfcategoryitem.ZCATEGORY                FROM ZGUIDE                     left join zsubjectconfcategoryitem on zsubjectconfcategoryitem.zsubjectconf=zguide.zsubjectconf                WHERE                ZGUIDE.zsku='").append(sku).append("' ))").toString());
            dao.commit();
        }
        catch(Exception exception2)
        {

        }
        return null;
    }

    static Task saveGuideSettings(DatabaseDao dao, Task task)
    {
        try
        {
            // The raw result goes to the importer without a blank check; any throwable is rethrown
            // unchecked.
            Language.importLanguages((String)task.getResult(), dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    /**
     * Expects the antecedent's result to be a String[], which each syncConfig call takes as its
     * language list. Config items are synced in a fixed order: price categories, screen items,
     * tags, each sort key, sources, period types, article categories and subjects. With reporting
     * on, progressCounter[1] goes up by 8 in total. It returns the input task so its result passes
     * on.
     */
    static Task syncConfigs(GuideData guideData, HashMap hashmap, String unpackDir, DatabaseDao dao, ProgressListener listener, GuideValidation validation, String progressKey, double progressCounter[], Task task)
    {
        String[] result = (String[])task.getResult();
        if(listener != null && validation != null)
        {
            progressCounter[1] += 1.0;
            listener.reportProgress(progressCounter, progressKey, validation);
        }
        Chain.syncConfig(hashmap, guideData.price_category_conf, "price_category_conf", "", result, new PriceCategorySuccess(dao), new PriceCategoryFailure(dao), unpackDir, dao);
        if(listener != null && validation != null)
        {
            progressCounter[1] += 1.0;
            listener.reportProgress(progressCounter, progressKey, validation);
        }
        ConfigItem screenItemConf = guideData.screen_item_conf;
        // Screen items are fetched with downloadConfig and the flag false, while sources below use
        // true.
        Task screenItemTask = Chain.downloadConfig(screenItemConf, unpackDir, hashmap, screenItemConf != null ? screenItemConf.id : -1, "screen_item_conf", false, "", dao).onSuccessTask(new ScreenItemTask(dao)).continueWithTask(Chain.commit(dao));
        ConfigItem screenItemConfAfter = guideData.screen_item_conf;
        // finishConfig is chained with continueWithTask, so it runs even when the download or
        // ScreenItemTask failed.
        screenItemTask.continueWithTask(Chain.finishConfig(screenItemConfAfter, Integer.valueOf(screenItemConfAfter != null ? screenItemConfAfter.id : -1), "screen_item_conf", -1, -1, false, "", dao, hashmap));
        if(listener != null && validation != null)
        {
            progressCounter[1] += 1.0;
            listener.reportProgress(progressCounter, progressKey, validation);
        }
        Chain.syncConfig(hashmap, guideData.tag_conf, "tag_conf", "", result, new TagSuccess(dao), new TagFailure(dao), unpackDir, dao);
        if(listener != null && validation != null)
        {
            progressCounter[1] += 1.0;
            listener.reportProgress(progressCounter, progressKey, validation);
        }
        // A null array skips the loop. Each element is synced on its own but under the same file
        // name.
        for(int index = 0; guideData.sort_key_conf != null && index < guideData.sort_key_conf.length; index++)
        {
            Chain.syncConfig(hashmap, guideData.sort_key_conf[index], "sort_key_conf", "", result, new SortKeySuccess(dao), new SortKeyFailure(dao), unpackDir, dao);
        }
        if(listener != null && validation != null)
        {
            progressCounter[1] += 1.0;
            listener.reportProgress(progressCounter, progressKey, validation);
        }
        ConfigItem sourceConf = guideData.source_conf;
        // Same pattern as screen items, with SourceTask as the importer and the flag set to true.
        Task sourceTask = Chain.downloadConfig(sourceConf, unpackDir, hashmap, sourceConf != null ? sourceConf.id : -1, "source_conf", true, "", dao).onSuccessTask(new SourceTask(dao)).continueWithTask(Chain.commit(dao));
        ConfigItem sourceConfAfter = guideData.source_conf;
        sourceTask.continueWithTask(Chain.finishConfig(sourceConfAfter, Integer.valueOf(sourceConfAfter != null ? sourceConfAfter.id : -1), "source_conf", -1, -1, true, "", dao, hashmap));
        if(listener != null && validation != null)
        {
            progressCounter[1] += 1.0;
            listener.reportProgress(progressCounter, progressKey, validation);
        }
        Chain.syncConfig(hashmap, guideData.period_type_conf, "period_type_conf", "", result, new PeriodTypeSuccess(dao), new PeriodTypeFailure(dao), unpackDir, dao);
        if(listener != null && validation != null)
        {
            progressCounter[1] += 1.0;
            listener.reportProgress(progressCounter, progressKey, validation);
        }
        Chain.syncConfig(hashmap, guideData.articleCategoryConf, "article_category_conf", "", result, new ArticleCategorySuccess(dao), new ArticleCategoryFailure(dao), unpackDir, dao);
        if(listener != null && validation != null)
        {
            progressCounter[1] += 1.0;
            listener.reportProgress(progressCounter, progressKey, validation);
        }
        // Subjects come last among the configs.
        Chain.syncConfig(hashmap, guideData.subject_conf, "subject_conf", "", result, new SubjectSuccess(dao), new SubjectFailure(dao), unpackDir, dao);
        return task;
    }

    static Task prepareGuide(DatabaseDao dao, String guideReference, Task task)
    {
        // Returns the input task so its result passes through. deleteMainDownload drops the guide's 'main'
        // download row while no ZGUIDE row has its sku, so a failed main import is fetched again.
        dao.deleteMainDownload(guideReference);
        return task;
    }

    static Object syncAll(GuideData guideData, ProgressListener listener, HashMap hashmap, String guideReference, String unpackDir, DatabaseDao dao, boolean loadPreviewPois, boolean ignoredFlag, boolean subjectsOnly, boolean fullSync, boolean citiesUpToDate, boolean subjectsUpToDate, GuideValidation validation, String progressKey, double progressCounter[], Task task)
    {
        if(listener != null && !listener.isCancelled())
            return null;
        // The antecedent's result is itself a Task, and that inner task's result is the String[]
        // of languages passed to syncGuide.
        String[] result = (String[])((Task)task.getResult()).getResult();
        if(listener != null && validation != null)
        {
            progressCounter[1] += 1.0;
            listener.reportProgress(progressCounter, progressKey, validation);
        }
        // Chain order: main download, MainTask on success, commit, GuidePrepareTask, commit and
        // finishEntry (those four chained with continueWithTask, so they run whatever the
        // outcome), then ActiveFlagsTask and SyncGuideTask only on success. The method returns
        // null, not this chain, so the caller gets no handle on it.
        Chain.download(guideData.main, unpackDir, hashmap, -1, "main", null, -1, -1, false, guideReference, dao).onSuccessTask(new MainTask(dao))
                .continueWithTask(Chain.commit(dao)).continueWithTask(new GuidePrepareTask(dao, guideReference))
                .continueWithTask(Chain.commit(dao))
                .continueWithTask(Chain.finishEntry(guideData.main, Integer.valueOf(-1), "main", null, -1, -1, false, guideReference, dao, hashmap))
                .onSuccessTask(new ActiveFlagsTask(dao, fullSync, subjectsOnly, guideReference))
                .onSuccessTask(new SyncGuideTask(guideData, hashmap, result, guideReference, unpackDir, dao, loadPreviewPois, ignoredFlag, subjectsOnly, citiesUpToDate, subjectsUpToDate, listener, validation, progressKey, progressCounter));
        return null;
    }

    static Task savePriceCategories(DatabaseDao dao, Task task)
    {
        try
        {
            String json = (String)task.getResult();
            // Unlike savePriceCategoryList, a blank result is skipped before parsing, because the
            // importer takes a JSONObject.
            if(!TextUtils2.isBlank(json))
            {
                PriceCategory.importPriceCategoryLabels(new JSONObject(json), dao);
            }
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task savePriceCategoryList(DatabaseDao dao, Task task)
    {
        try
        {
            // The raw String goes to the importer as is, including a blank or null result.
            PriceCategory.importPriceCategories((String)task.getResult(), dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveScreenItems(DatabaseDao dao, Task task)
    {
        try
        {
            GuideScreenItem.importScreenItems((String)task.getResult(), dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveTags(DatabaseDao dao, Task task)
    {
        try
        {
            // Translations are stored under the type name Tag; saveSortKeys and savePeriodTypes
            // use other importer variants with their own type names.
            Translation.importTranslations((String)task.getResult(), "Tag", dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveTagList(DatabaseDao dao, Task task)
    {
        try
        {
            Tag.importTags((String)task.getResult(), dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveSortKeys(DatabaseDao dao, Task task)
    {
        try
        {
            // Uses the quiet variant of the translation importer with type SortKey.
            Translation.importTranslationsQuietly((String)task.getResult(), "SortKey", dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveSortKeyList(DatabaseDao dao, Task task)
    {
        try
        {
            SortKey.importSortKeys((String)task.getResult(), dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveSources(DatabaseDao dao, Task task)
    {
        try
        {
            SourceType.importSources((String)task.getResult(), dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task savePeriodTypes(DatabaseDao dao, Task task)
    {
        try
        {
            // Uses the raw variant of the translation importer with type PeriodType.
            Translation.importTranslationsRaw((String)task.getResult(), "PeriodType", dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task savePeriodTypeList(DatabaseDao dao, Task task)
    {
        try
        {
            // Period types are saved from the plain String, without a JSONObject step.
            PeriodType.saveString((String)task.getResult(), dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveArticleCategories(DatabaseDao dao, Task task)
    {
        try
        {
            String json = (String)task.getResult();
            if(!TextUtils2.isBlank(json))
            {
                // A blank result is skipped, since the translations are loaded from a parsed
                // JSONObject.
                ArticleCategoryTranslation.loadTranslations(new JSONObject(json), dao);
            }
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveArticleCategoryList(DatabaseDao dao, Task task)
    {
        try
        {
            ArticleCategory.loadFromJson((String)task.getResult(), dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveSubjects(DatabaseDao dao, Task task)
    {
        try
        {
            String json = (String)task.getResult();
            if(!TextUtils2.isBlank(json))
            {
                // The subject tree is read from a parsed object; a blank result writes nothing.
                Subject.importSubjectTree(new JSONObject(json), dao);
            }
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveSubjectList(DatabaseDao dao, Task task)
    {
        try
        {
            Subject.importSubjects((String)task.getResult(), dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    /**
     * Marks one item of the guide's language config as default only when none of its items has
     * zdefaultlanguage=1 yet. The item chosen is whatever row the unordered LIMIT 1 subquery
     * returns, and there is no commit here.
     */
    static Task ensureDefaultLanguage(DatabaseDao dao, String guideSku)
    {
        try
        {
            String sku = escapeSql(guideSku);
            dao.execSql("update ZLANGUAGECONFITEM set zdefaultlanguage=1 where  ( select ZLANGUAGECONFITEM.zidmtrip from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=zguide.ZLANGUAGECONF  where zguide.zsku='"
                    + sku
                    + "' and  ZLANGUAGECONFITEM.zdefaultlanguage=1  limit 1 ) is null  and zidmtrip=( select ZLANGUAGECONFITEM.zidmtrip from zguide  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=zguide.ZLANGUAGECONF  where zguide.zsku='"
                    + sku + "'  limit 1)");
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveGuidePois(DatabaseDao dao, Task task)
    {
        try
        {
            if(!TextUtils2.isBlank((String)task.getResult()))
            {
                // optJSONArray gives null when the Poi key is missing or not an array, and that
                // null is what importPoiDetails receives.
                Poi.importPoiDetails(new JSONObject((String)task.getResult()).optJSONArray("Poi"), dao);
            }
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveGuidePoiList(DatabaseDao dao, Task task)
    {
        try
        {
            String json = (String)task.getResult();
            // Unlike the other save methods, a blank result is not skipped: it deactivates the
            // guide POIs (those without a city) through Poi.deactivateUnlocatedPois.
            if(!TextUtils2.isBlank(json))
            {
                Poi.importGuidePois(json, dao);
            }
            else
            {
                Poi.deactivateUnlocatedPois(dao);
            }
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    /**
     * There is no blank check or exception wrapping here. The result goes to Poi.importPreviewPois as
     * is, and any unchecked exception faults the task.
     */
    static Task savePreviewPois(String guideReference, DatabaseDao dao, boolean loadPreviewPois, Task task)
    {
        Poi.importPreviewPois((String)task.getResult(), guideReference, dao, loadPreviewPois);
        return null;
    }

    /**
     * Descriptions, then city translations, then ancillary translations are read from the same
     * object, and only the city translations get the listener. A blank result writes nothing.
     */
    static Task saveLanguage(DatabaseDao dao, ProgressListener listener, Task task)
    {
        try
        {
            String json = (String)task.getResult();
            if(!TextUtils2.isBlank(json))
            {
                JSONObject object = new JSONObject(json);
                // Same importer that saveTranslations uses, here fed from the language payload.
                Description.importArticles(object, dao);
                CityTranslation.loadCities(object, dao, listener);
                Translation.importClientAncillaryTranslations(object, dao);
            }
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveCurrency(DatabaseDao dao, Task task)
    {
        try
        {
            // The raw result is passed without a blank check.
            Currency.loadFromJson((String)task.getResult(), dao);
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveTranslations(DatabaseDao dao, Task task)
    {
        try
        {
            String json = (String)task.getResult();
            if(!TextUtils2.isBlank(json))
            {
                // A blank result is skipped before building the JSONObject.
                Description.importArticles(new JSONObject(json), dao);
            }
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task saveArticles(String guideReference, DatabaseDao dao, Task task)
    {
        try
        {
            String json = (String)task.getResult();
            if(!TextUtils2.isBlank(json))
            {
                // Articles are tied to guideReference, which the other save methods do not take.
                Article.importArticles(new JSONObject(json), guideReference, dao);
            }
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    static Task savePoiRelations(DatabaseDao dao, Task task)
    {
        try
        {
            String json = (String)task.getResult();
            if(!TextUtils2.isBlank(json))
            {
                // A blank result is skipped; otherwise relations are read from the parsed object.
                PoiRelation.importPoiRelations(new JSONObject(json), dao);
            }
            return null;
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    /**
     * Calls the instance method syncGuide and rethrows its checked exceptions unchecked, so
     * callers need not declare them. ignoredFlag is accepted but not passed on.
     */
    static Task runSync(GuideData guideData, HashMap hashmap, String languages[], String guideReference, String unpackDir, DatabaseDao dao, boolean loadPreviewPois, boolean ignoredFlag, boolean subjectsOnly, boolean citiesUpToDate, boolean subjectsUpToDate, ProgressListener listener, GuideValidation validation, String progressKey, double progressCounter[])
    {
        try
        {
            return guideData.syncGuide(hashmap, languages, guideReference, unpackDir, dao, loadPreviewPois, subjectsOnly, citiesUpToDate, subjectsUpToDate, listener, validation, progressKey, progressCounter);
        }
        catch (Throwable error)
        {
            throw sneakyThrow(error);
        }
    }

    // Doubles single quotes so the value can sit inside a SQL string literal.
    private static String escapeSql(String value)
    {
        // For example, it's becomes it''s, which SQL reads back as a single quote inside the
        // literal.
        return value == null ? null : value.replace("'", "''");
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The cast to T is unchecked and erased, so the original throwable leaves unchanged. The
        // method never returns, and its RuntimeException return type lets callers write throw
        // sneakyThrow(error) to end the branch.
        throw (T) thrown;
    }
}
