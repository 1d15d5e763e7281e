/*
 * Reads and writes the HTML descriptions stored in ZDESCRIPTION for articles and points of
 * interest, and resolves their external links, through DatabaseAccess. Each public lookup runs a
 * chain of queries: first the language resolved for the selected guide, then the guide's default
 * language, then wider fallbacks. A step hands over to the next only when its query finds no
 * usable row or throws. Exceptions are passed to ExceptionReporter and turned into null, false or
 * an empty string instead of being rethrown. Text results come back as ArticleText objects whose
 * public fields are filled from the first matching row.
 */
package com.velbevik.poi;

import android.database.Cursor;
import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.PoiQueries;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;
import com.velbevik.util.DateUtil;

/**
 * Value holder for one description plus static lookups; apart from the database, no state is
 * shared between calls.
 */
public final class ArticleText extends CursorReader {

    /**
     * Starts as an empty string; fromCursor and loadDetails overwrite it with whatever the HTML
     * column holds.
     */
    public String html = "";
    /**
     * Filled from the subject column by both fromCursor and loadDetails.
     */
    public String subject;
    /**
     * Set only by loadDetails, as ZARTICLE.ZSUPERARTICLE > 0; instances built by fromCursor leave
     * it false.
     */
    public boolean hasSuperArticle;
    /**
     * fromCursor takes it from ZDESCRIPTION_ZARTICLE, loadDetails from ZARTICLE.zidmtrip.
     */
    public int articleId;

    // Tries the user's language first, then the guide's default language.
    public static ArticleText findForArticle(int articleId, DatabaseAccess db) {
        // findWithFallback already tries the resolved language and then the simpler
        // default-language join; its answer is kept only when the HTML is not blank.
        ArticleText result = findWithFallback(articleId, db);
        if (result != null && !TextUtils2.isBlank(result.html)) return result;
        // Filters on LANGUAGEDEFAULT.ZCODE through the fuller default join. Because SQL binds AND
        // tighter than OR, that join also works when ZLANGUAGECONFITEM.ZLANGUAGE is null, taking
        // the default language of the first guide whose zguidetype is 'app'.
        try (Cursor c = db.queryWithOrder("ZDESCRIPTION",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                PoiQueries.descriptionProjection,
                "zarticle=" + articleId + " AND ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''",
                new String[]{}, null)) {
            // Only the first returned row is used, even if several descriptions match.
            if (c != null && c.moveToFirst()) return fromCursor(c);
        } catch (Throwable t) {
            ExceptionReporter.logException(t, false);
        }
        // Reached when this last query fails or finds nothing, so the caller may still get null or
        // an instance with blank HTML.
        return result;
    }

    /**
     * LANGUAGE is chosen by the CASE in the join. If a language flagged ZUSERLANGUAGE=1 has a code
     * that appears in the selected guide's language config, that user language is used. Otherwise
     * LANGUAGE is the default-language row. For example, a user language whose code is listed in
     * the config matches descriptions in that code, and one that is not listed falls back to the
     * default code.
     */
    public static ArticleText findWithFallback(int articleId, DatabaseAccess db) {
        // Only rows whose ZTEXTHTML is neither null nor empty qualify, so an empty description in
        // the chosen language falls through to the default-language query.
        try (Cursor c = db.queryWithOrder("ZDESCRIPTION",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                PoiQueries.descriptionProjection,
                "ZDESCRIPTION.zarticle=" + articleId +
                        " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE ) AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''",
                new String[]{}, null)) {
            // The first qualifying row becomes the result; no further language is tried.
            if (c != null && c.moveToFirst()) return fromCursor(c);
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }

        // Reached both when nothing matched and after a logged exception.
        return findInDefaultLanguage(articleId, db);
    }

    /**
     * Maps the columns of PoiQueries.descriptionProjection by name, so the projection must keep
     * the ZDESCRIPTION_ZARTICLE, ZDESCRIPTION_ZTEXTHTML and ZDESCRIPTION_ZSUBJECT aliases.
     */
    private static ArticleText fromCursor(Cursor c) {
        ArticleText at = new ArticleText();
        at.articleId = DatabaseAccess.getIntColumn(c, "ZDESCRIPTION_ZARTICLE");
        at.html = DatabaseAccess.getString(c, "ZDESCRIPTION_ZTEXTHTML");
        at.subject = DatabaseAccess.getString(c, "ZDESCRIPTION_ZSUBJECT");
        return at;
    }

    /**
     * Uses only the first branch of the default join, so a row matches only when the selected
     * guide's default config item has a non-null ZIDMTRIP and its language links directly to a
     * ZLANGUAGE row.
     */
    private static ArticleText findInDefaultLanguage(int articleId, DatabaseAccess db) {
        try (Cursor c = db.queryWithOrder("ZDESCRIPTION",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE ",
                PoiQueries.descriptionProjection,
                "ZDESCRIPTION.zarticle=" + articleId +
                        " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE ) AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''",
                new String[]{}, null)) {
            if (c != null && c.moveToFirst()) return fromCursor(c);
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        // End of the findWithFallback chain: no description in either language.
        return null;
    }

    /**
     * Works like findWithFallback, but the guide row is picked by a fixed ZSKU value instead of
     * the zisselected flag, so the result does not depend on which guide is currently selected.
     */
    public static ArticleText findForAppGuide(int articleId, DatabaseAccess db) {
        // The same language-resolution joins as findWithFallback, applied to the guide found by
        // ZSKU.
        try (Cursor c = db.queryWithOrder("ZDESCRIPTION",
                "left join zguide on zguide.zsku='tahiti' left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end ",
                PoiQueries.descriptionProjection,
                "ZDESCRIPTION.zarticle=" + articleId + " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGE.ZCODE ) AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''",
                new String[]{}, null)) {
            if (c != null && c.moveToFirst()) return fromCursor(c);
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        // Falls back to the default language of that same ZSKU-selected guide.
        return findInEnglishFallback(articleId, db);
    }

    /**
     * Last step of the findForAppGuide chain. It joins the default language directly through
     * ZLANGUAGECONFITEM.ZLANGUAGE, without the null-language subquery, and returns null when no
     * non-empty HTML matches.
     */
    private static ArticleText findInEnglishFallback(int articleId, DatabaseAccess db) {
        try (Cursor c = db.queryWithOrder("ZDESCRIPTION",
                "left join zguide on zguide.zsku='tahiti' left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE ",
                PoiQueries.descriptionProjection,
                "ZDESCRIPTION.zarticle=" + articleId + " AND (ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE ) AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != ''",
                new String[]{}, null)) {
            if (c != null && c.moveToFirst()) return fromCursor(c);
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        return null;
    }

    // Only a value accepted by CommonUtils.isUrl is returned; otherwise the next fallback query runs.
    public static String findLink(int articleId, DatabaseAccess db) {
        // Column 0 is ZEXTERNALLINK with the text ---affiliate_id--- replaced by
        // zancillary.zaffiliate_id, which is reached through zsource, zsourcetype and zancillary.
        // Both values are coalesced to ''. For example, a link ending in ?a=---affiliate_id---
        // with affiliate id 42 yields ?a=42; with no ancillary row it yields ?a= and the
        // placeholder is removed. Rows are matched on ZDESCRIPTION.ZPOI against the id passed in.
        try (Cursor c = db.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) , zsourcetype.zname  FROM zdescription" +
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip " +
                " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype" +
                " LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP" +
                " WHERE ZDESCRIPTION.ZPOI=" + articleId + " AND ZDESCRIPTION.zlanguage=LANGUAGE.ZCODE ", null)) {
            // Only the first row is examined. If its link fails CommonUtils.isUrl, the next
            // fallback runs even when later rows hold a valid link.
            if (c != null && c.moveToNext()) {
                String link = c.getString(0);
                if (CommonUtils.isUrl(link)) {
                    c.getString(1);
                    return link;
                }
            }
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        // Chain order: resolved language, then default language, then code 'en', then any
        // language, then null.
        return findLinkDefault(articleId, db);
    }

    /**
     * Same link query as findLink, but restricted to the selected guide's default language code.
     */
    private static String findLinkDefault(int articleId, DatabaseAccess db) {
        try (Cursor c = db.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) , zsourcetype.zname  FROM zdescription" +
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip " +
                " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype" +
                " LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP" +
                " WHERE ZDESCRIPTION.ZPOI=" + articleId + " AND ZDESCRIPTION.zlanguage=LANGUAGEDEFAULT.ZCODE ", null)) {
            if (c != null && c.moveToNext()) {
                String link = c.getString(0);
                if (CommonUtils.isUrl(link)) {
                    c.getString(1);
                    return link;
                }
            }
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        // Reached when the default-language row is missing, not a URL, or the query threw.
        return findLinkEnglish(articleId, db);
    }

    /**
     * Drops the language joins and matches the literal code 'en'.
     */
    private static String findLinkEnglish(int articleId, DatabaseAccess db) {
        try (Cursor c = db.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) , zsourcetype.zname  FROM zdescription" +
                " left join zguide on zguide.zisselected=1 " +
                " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip " +
                " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype" +
                " LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP" +
                " WHERE ZDESCRIPTION.ZPOI=" + articleId + "  AND ZDESCRIPTION.zlanguage='en'", null)) {
            if (c != null && c.moveToNext()) {
                String link = c.getString(0);
                if (CommonUtils.isUrl(link)) {
                    c.getString(1);
                    return link;
                }
            }
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        return findLinkAny(articleId, db);
    }

    /**
     * Last link step. It has no language filter, so the first row of any language decides. The
     * method returns null if that row is not a URL or if nothing matches.
     */
    private static String findLinkAny(int articleId, DatabaseAccess db) {
        try (Cursor c = db.rawQuery(" SELECT replace (coalesce(ZDESCRIPTION.ZEXTERNALLINK ,''),'---affiliate_id---',coalesce(zancillary.zaffiliate_id,'') ) , zsourcetype.zname  FROM zdescription" +
                " left join zguide on zguide.zisselected=1 " +
                " LEFT JOIN zsource ON zsource.zmodeltype='description' AND zsource.zmodelid =zdescription.zidmtrip " +
                " LEFT JOIN zsourcetype ON zsourcetype.zidmtrip=zsource.zsourcetype" +
                " LEFT JOIN zancillary ON zancillary.zsouRCETYPE=ZSOURCETYPE.ZIDMTRIP" +
                " WHERE ZDESCRIPTION.ZPOI=" + articleId, null)) {
            // As in the other link steps, one non-URL first row ends the search with null.
            if (c != null && c.moveToNext()) {
                String link = c.getString(0);
                if (CommonUtils.isUrl(link)) {
                    c.getString(1);
                    return link;
                }
            }
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        return null;
    }

    /**
     * Answers whether readable HTML exists in the resolved language; the text 'null' stored as a
     * string also counts as missing here.
     */
    public static boolean hasDescription(int articleId, DatabaseAccess db) {
        try (Cursor c = db.rawQuery(
                "SELECT count(ZDESCRIPTION.z_pk) FROM ZDESCRIPTION " + " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                        " WHERE ZDESCRIPTION.zarticle=" + articleId +
                        " AND ZDESCRIPTION.ZLANGUAGE =language.zcode AND ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' AND ZDESCRIPTION.ZTEXTHTML != 'null' LIMIT 1 ", null)) {
            // count() always returns one row, so the check relies on the value being above zero
            // rather than on the row existing.
            if (c != null && c.moveToFirst() && c.getInt(0) > 0) return true;
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        // A zero count or an exception moves on to the default-language check.
        return hasDescriptionDefault(articleId, db);
    }

    /**
     * Unlike hasDescription, this check does not reject the literal text 'null'.
     */
    private static boolean hasDescriptionDefault(int articleId, DatabaseAccess db) {
        try (Cursor c = db.rawQuery(
                "SELECT count(ZDESCRIPTION.z_pk) FROM ZDESCRIPTION " + " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end " +
                        " WHERE LANGUAGEDEFAULT.ZCODE=ZDESCRIPTION.ZLANGUAGE AND ZDESCRIPTION.zarticle=" + articleId + " AND ifnull( ZDESCRIPTION.ZTEXTHTML , '') != '' LIMIT 1 ", null)) {
            // The count decides directly: zero gives false and no further fallback is tried.
            if (c != null && c.moveToFirst()) return c.getInt(0) > 0;
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        // Reached only when the cursor is null or the query threw.
        return false;
    }

    // Keeps the original creation date when a description in the same language already exists.
    public static boolean insertDescription(String html, String poiIdLocal, DatabaseAccess db) {
        try {
            // Language subquery for the selected guide, built by PoiQueries.coalesceThree from the
            // user-language code, the default-language code and the literal 'en'. It is embedded
            // twice below, once for ZLANGUAGE and once for the creation-date lookup.
            String lang = " SELECT " + PoiQueries.coalesceThree("LANGUAGE.zcode", "LANGUAGEDEFAULT.zcode", "'en'")
                    + " FROM zguide  " +
                    "left join ZLANGUAGE LANGUAGE ON LANGUAGE.ZUSERLANGUAGE=1  left join ZLANGUAGECONFITEM ON ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF AND ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  left join ZLANGUAGE LANGUAGEDEFAULT ON LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE where zguide.zisselected=1 LIMIT 1";
            // Takes ZCREATEDAT from an existing row with the same zpoiidlocal and language; if
            // there is none, the second placeholder, the current time, is used.
            String langCreated = "COALESCE((select ZCREATEDAT FROM zdescription WHERE zpoiidlocal=? AND zlanguage = (" + lang + ")), ?)";
            // Bind order must follow the placeholders: html, ZUPDATEDAT time, ZPOIIDLOCAL, then
            // poiIdLocal again for the subquery in langCreated, then the fallback creation time. A
            // null html is stored as an empty string.
            db.execSqlNow(" INSERT OR replace into ZDESCRIPTION (ZTEXTHTML,ZUPDATEDAT,ZPOIIDLOCAL,ZLANGUAGE,ZCREATEDAT ) VALUES (?,?,?,(" + lang + "),(" + langCreated + ") ) ",
                    new String[]{TextUtils2.emptyIfNull(html), "" + DateUtil.convertTimeZone(System.currentTimeMillis(), false), poiIdLocal, poiIdLocal, "" + DateUtil.convertTimeZone(System.currentTimeMillis(), false)});
            // true only means the statement ran without throwing; it does not report whether a row
            // was inserted or replaced.
            return true;
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        return false;
    }

    /**
     * Reads by column position, so the SELECT order html, subject, ZSUPERARTICLE, zidmtrip must
     * stay in step with indexes 0 to 3 below.
     */
    public static ArticleText loadDetails(int articleId, DatabaseAccess db) {
        // The description join comes from SqlFragments.articleDescriptionJoin using the language
        // code held in AppSettings. Ordering by zcity desc, then zguide desc, makes the article
        // row with the highest city, then guide, value come first.
        String sql = " SELECT ZDESCRIPTION.ZTEXTHTML , ZDESCRIPTION.zsubject , ZARTICLE.ZSUPERARTICLE, zARTICLE.zidmtrip FROM ZARTICLE " +
                " left join zguide on zguide.zisselected=1  left join zcity on zcity.zguide=zguide.zidmtrip " +
                " LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY "
                + SqlFragments.articleDescriptionJoin(AppSettings.getLanguageCode(db.context))
                + " WHERE  ZARTICLE.zidmtrip=" + articleId + " order by ZARTICLE.zcity desc, ZARTICLE.zguide desc";
        try (Cursor entries = db.rawQuery(sql, null)) {
            // Only the first ordered row is read; when there is none, null is returned.
            if (entries != null && entries.moveToFirst()) {
                ArticleText at = new ArticleText();
                at.html = entries.getString(0);
                at.subject = entries.getString(1);
                at.hasSuperArticle = entries.getInt(2) > 0;
                at.articleId = entries.getInt(3);
                return at;
            }
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        return null;
    }

    // The first positive identifier decides which column the delete matches on.
    public static boolean deleteForPoi(int poiPk, int poiIdMtrip, int poiIdShare, String poiIdLocal, DatabaseAccess db) {
        try {
            // A positive primary key wins. It deletes descriptions linked to that zpoi row by any
            // of its three ids: zidmtrip, zidshare or zidlocal.
            if (poiPk > 0) {
                return db.deleteWhere("zdescription",
                        " ( zdescription.ZPOI IN (select zidmtrip FROM zpoi WHERE z_pk=" + poiPk + " )) OR ( zdescription.ZPOIIDSHARE IN (select zidshare FROM zpoi WHERE z_pk=" + poiPk + " )) OR ( zdescription.ZPOIIDLOCAL IN (select zidlocal FROM zpoi WHERE z_pk=" + poiPk + " )) ", null);
            } else if (poiIdMtrip > 0) {
                // Checked only when poiPk is not positive. For example, poiPk 0 and poiIdMtrip 12
                // delete rows whose ZPOI is 12, whatever the other ids are.
                return db.deleteWhere("zdescription", "zdescription.ZPOI=" + poiIdMtrip, null);
            } else if (poiIdShare > 0) {
                // For example, poiPk 0, poiIdMtrip 0 and poiIdShare 7 delete where ZPOIIDSHARE =
                // 7, and poiIdLocal is ignored.
                return db.deleteWhere("zdescription", "zdescription.ZPOIIDSHARE=" + poiIdShare, null);
            } else if (!TextUtils2.isBlank(poiIdLocal)) {
                // Used only when all three numeric ids are zero or negative.
                return db.deleteWhere("zdescription", "zdescription.ZPOIIDLOCAL='" + poiIdLocal + "'", null);
            }
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        // false when no identifier qualifies or the delete threw; otherwise the result of
        // deleteWhere is returned.
        return false;
    }

    /**
     * Tries categories 52, 38 and 6 in that order and returns the first non-blank concatenation.
     */
    public static String findFirstHtml(DatabaseAccess db) {
        String day = concatHtmlForCategory(52, db);
        if (!TextUtils2.isBlank(day)) return day;
        String money = concatHtmlForCategory(38, db);
        if (!TextUtils2.isBlank(money)) return money;
        // The last category's result is returned as is, so it may be an empty string.
        return concatHtmlForCategory(6, db);
    }

    /**
     * Builds one HTML string from all articles of a category that belong to the 'app' guide or to
     * no guide (zguide below 1 or null).
     */
    public static String concatHtmlForCategory(int category, DatabaseAccess db) {
        // The inner query yields one HTML value per article, grouped by zidmtrip. It uses the
        // joined description or, failing that, a subquery for the default-language HTML, and
        // otherwise ''. The outer GROUP_CONCAT joins the values with '<br><br>' and skips only
        // NULLs, so HTML values A and B give A<br><br>B, while A and '' give A<br><br>.
        String sql = " SELECT GROUP_CONCAT(ZDESCRIPTION_ZTEXTHTML, '<br><br>')  " +
                " FROM (  SELECT coalesce(ZDESCRIPTION.ZTEXTHTML ," +
                "(select ZDESCRIPTION.ZTEXTHTML FROM ZDESCRIPTION  " +
                "  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=guide_app.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1" +
                " left join ZLANGUAGE LANGUAGEDEFAULT on LANGUAGEDEFAULT.ZIDMTRIP=ZLANGUAGECONFITEM.ZLANGUAGE " +
                " left join ZLANGUAGE LANGUAGE on LANGUAGEDEFAULT.ZIDMTRIP " +
                "    where zdescription.zarticle=zarticle.zidmtrip " +
                " AND zdescription.zlanguage=LANGUAGEDEFAULT.zcode " +
                " ) ,'')  AS ZDESCRIPTION_ZTEXTHTML " +
                " FROM ZARTICLE LEFT JOIN  zguide guide_app on  guide_app.zguidetype = 'app' " +
                " left join ZLANGUAGE LANGUAGE on LANGUAGE.ZUSERLANGUAGE =1 " +
                SqlFragments.articleDescriptionJoin(null) +
                " WHERE ZARTICLE.ZARTICLECATEGORY=" + category + " " +
                " AND (   ZARTICLE.zguide = guide_app.zidmtrip or ZARTICLE.zguide <1 or ZARTICLE.zguide is null  )" +
                " group by zarticle.zidmtrip " +
                " order by " +
                "   ZARTICLE.zguide desc , ZARTICLE.zposition asc , case when ZARTICLE.zguide>0 then 1 else 0 end asc)";
        // The aggregate returns a single row; when no article matches, its value is NULL.
        try (Cursor d = db.rawQuery(sql, null)) {
            while (d != null && d.moveToNext()) {
                String text = d.getString(0);
                // A non-blank concatenation is returned at once.
                if (!TextUtils2.isBlank(text)) return text;
            }
        } catch (Throwable t) { ExceptionReporter.logException(t, false); }
        // Returned when the text was blank, the cursor was null or the query threw.
        return "";
    }

}
