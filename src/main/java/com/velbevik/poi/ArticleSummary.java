/*
 * Lists the selected guide's child articles that have described content, and reads single values
 * for one article. Each list query resolves two languages in SQL. The default language comes from
 * the selected guide's language configuration, or from the 'app' guide's configuration when no
 * language is set there. The display language is the user-flagged language when the guide's
 * configuration contains its code, and the default otherwise. When a display-language list comes
 * back empty, a private twin repeats the query with descriptions matched to the default language
 * code. Every query method catches and logs failures through ExceptionReporter instead of
 * rethrowing.
 */
package com.velbevik.poi;

import android.database.Cursor;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.dao.SqlFragments;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;

import java.util.ArrayList;

/**
 * Carries only the inherited id and title, filled from column 0 and column 1 of the list queries
 * below.
 */
public final class ArticleSummary extends Article {

    /**
     * Returns an open cursor with one row for each child of the given parents that has a non-empty
     * subject or HTML in the display language, ordered by parent position. Column 0 is the parent
     * id (ZSUPERARTICLE, aliased ZARTICLE_Z_PK) and column 1 is the subject. categoryId is pasted
     * inside IN ( ), so it must be SQL list text such as "4,9". The caller must close the result.
     * Null means a query failed.
     */
    public static Cursor hasDescribedArticles(String categoryId, DatabaseAccess db) {
        Cursor result = null;
        try {
            result = db.queryWithOrder("ZARTICLE",
                    " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLEPARENT.ZIDMTRIP=zarticle.ZSUPERARTICLE LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ARTICLEPARENT.ZARTICLECATEGORY LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip AND ZDESCRIPTION.ZLANGUAGE=LANGUAGE.zcode ",
                    new String[]{"zarticle.ZSUPERARTICLE AS ZARTICLE_Z_PK", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"},
                    " ZARTICLE.ZSUPERARTICLE IN ( " + categoryId
                            + ") AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ",
                    (String[]) null, "ARTICLEPARENT.ZPOSITION asc ");
            // A parent whose children are described only in the default language gives 0 rows
            // here, so its rows come from the fallback query instead.
            if (result != null && result.getCount() > 0) {
                return result;
            }
            // Nothing described in the user's language: retry with the default language
            Cursor fallback = queryArticlesFallback(categoryId, db);
            // The first cursor is never handed to the caller, so it is closed here. The fallback
            // cursor, which may be null, is returned unchanged.
            if (result != null) {
                result.close();
            }
            return fallback;
        } catch (Throwable e) {
            if (result != null) {
                // This releases the first cursor when the failure came after it was opened. A
                // failure while closing is attached as suppressed, so the original error is the
                // one logged.
                try {
                    result.close();
                } catch (Throwable closeError) {
                    e.addSuppressed(closeError);
                }
            }
            ExceptionReporter.logException(e, false);
        }

        return null;
    }

    /**
     * Uses the same columns, filter and order as hasDescribedArticles, but joins descriptions on
     * the default language code (LANGUAGEDEFAULT.ZCODE) instead of the display language.
     */
    private static Cursor queryArticlesFallback(String categoryId, DatabaseAccess db) {
        try {
            return db.queryWithOrder("ZARTICLE",
                    " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLE ARTICLEPARENT ON ARTICLEPARENT.ZIDMTRIP=zarticle.ZSUPERARTICLE LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE",
                    new String[]{"zarticle.ZSUPERARTICLE AS ZARTICLE_Z_PK", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"},
                    " ZARTICLE.ZSUPERARTICLE IN ( " + categoryId
                            + ") AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ",
                    null, "ARTICLEPARENT.ZPOSITION asc ");
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }

        return null;
    }

    /**
     * Builds summaries for children of the listed parents that belong to the selected guide and
     * have display-language HTML or a subject. The title is the display-language subject when it
     * is non-blank after trimming. Otherwise it is the first default-language subject for the same
     * article, which can be null. For example, a subject of "   " passes the ifnull test but fails
     * the trim test, so the default-language subject is used. Rows are ordered by article
     * position, then by parent position.
     */
    public static ArrayList<Article> queryArticleRows(String categoryIds, DatabaseAccess db) {
        ArrayList<Article> articles = new ArrayList<>();
        Cursor result = null;
        try {
            String query = " SELECT ZARTICLE.zidmtrip AS ZARTICLE_Z_PK, ( CASE WHEN ( ifnull(DESCRIPTION.ZSUBJECT,'')!='' AND length(trim(DESCRIPTION.ZSUBJECT))>0 ) THEN DESCRIPTION.ZSUBJECT ELSE (select ZDESCRIPTION.ZSUBJECT FROM ZDESCRIPTION  WHERE ZDESCRIPTION.zarticle=DESCRIPTION.zarticle AND ZDESCRIPTION.ZLANGUAGE = LANGUAGEDEFAULT.ZCODE LIMIT 1 ) END ) AS ZARTICLE_ZTITLE FROM ZARTICLE  left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  LEFT JOIN ZARTICLE ARTICLEPARENT ON ZARTICLE.ZSUPERARTICLE=zarticle.zidmtrip LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ARTICLEPARENT.ZARTICLECATEGORY LEFT JOIN ZDESCRIPTION DESCRIPTION ON DESCRIPTION.zarticle=zarticle.zidmtrip AND DESCRIPTION.ZLANGUAGE =LANGUAGE.ZCODE  WHERE ZARTICLE.ZGUIDE=zguide.zidmtrip  AND ZARTICLE.ZSUPERARTICLE IN ( "
                    + categoryIds
                    + ") AND (ifnull(DESCRIPTION.ZTEXTHTML, '')!='' OR ifnull(DESCRIPTION.ZSUBJECT, '')!='') ORDER BY ZARTICLE.ZPOSITION asc, ARTICLEPARENT.ZPOSITION asc";

            // No bind arguments are passed, and categoryIds has the same list-text precondition as
            // in hasDescribedArticles.
            result = db.rawQuery(query, (String[]) null);
            while (result != null && result.moveToNext()) {
                ArticleSummary summary = new ArticleSummary();
                // Column 0 is the child's own id here, not its parent's as in the cursor methods
                // above.
                summary.id = result.getInt(0);
                summary.title = result.getString(1);
                articles.add(summary);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        } finally {
            // The cursor is closed on both the normal and the failed path, before any fallback
            // query opens its own. An exception that leaves the list empty therefore also leads to
            // the fallback.
            CommonUtils.closeCursor(result);
        }
        // Nothing described in the user's language: retry with the default language
        return articles.isEmpty() ? findArticlesFallback(categoryIds, db) : articles;
    }

    /**
     * The default-language counterpart of queryArticleRows. Titles come straight from the
     * default-language subject and may be null or empty when only HTML exists. Rows are ordered by
     * article position only.
     */
    private static ArrayList<Article> findArticlesFallback(String categoryIds, DatabaseAccess db) {
        ArrayList<Article> articles = new ArrayList<>();
        try (Cursor result = db.queryWithOrder("ZARTICLE",
                " left join zguide on zguide.zisselected=1  left join ZLANGUAGECONFITEM on ZLANGUAGECONFITEM.ZLANGUAGECONF=ZGUIDE.ZLANGUAGECONF and ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  LEFT JOIN ZLANGUAGE LANGUAGEDEFAULT ON ZLANGUAGECONFITEM.ZIDMTRIP not null and LANGUAGEDEFAULT.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  or  ZLANGUAGECONFITEM.ZLANGUAGE is null  and  LANGUAGEDEFAULT.ZIDMTRIP = (  select ZLANGUAGECONFITEM.ZLANGUAGE  from ZLANGUAGECONFITEM  where ZLANGUAGECONFITEM.ZDEFAULTLANGUAGE=1  and ZLANGUAGECONFITEM.ZLANGUAGECONF= ( select ZGUIDE.ZLANGUAGECONF  from zguide  where  zguide.zguidetype = 'app'  limit 1  )  limit 1 )  left join ZLANGUAGE LANGUAGE on case when  ( SELECT ul.ZUSERLANGUAGE FROM zlanguage ul WHERE  ul.ZUSERLANGUAGE = 1  AND ul. zcode == (  SELECT zlanguage.zcode FROM ZLANGUAGECONFITEM  LEFT JOIN ZLANGUAGE ON ZLANGUAGE.ZIDMTRIP = ZLANGUAGECONFITEM.ZLANGUAGE  WHERE ZLANGUAGECONFITEM.ZLANGUAGECONF = ZGUIDE.ZLANGUAGECONF and ul.zcode=zlanguage.zcode ) LIMIT 1  ) ==1  then LANGUAGE.ZUSERLANGUAGE =1  else LANGUAGE.zidmtrip= LANGUAGEDEFAULT.ZIDMTRIP end  left join zcity on zcity.zguide=zguide.zidmtrip  LEFT JOIN ZARTICLECATEGORY ON ZARTICLECATEGORY.zidmtrip=ZARTICLE.ZARTICLECATEGORY  LEFT JOIN ZDESCRIPTION ON ZDESCRIPTION.zarticle=zarticle.zidmtrip  AND ZDESCRIPTION.ZLANGUAGE=LANGUAGEDEFAULT.ZCODE ",
                new String[]{"ZARTICLE.zidmtrip AS ZARTICLE_Z_PK", "ZDESCRIPTION.ZSUBJECT AS ZARTICLE_ZTITLE"},
                " ZARTICLE.ZGUIDE=zguide.zidmtrip  AND ZARTICLE.ZSUPERARTICLE IN ( " + categoryIds
                        + ") AND (ifnull(ZDESCRIPTION.ZTEXTHTML,'')!='' OR ifnull(ZDESCRIPTION.ZSUBJECT,'')!='') ",
                (String[]) null, "ZARTICLE.ZPOSITION asc ")) {
            // The try-with-resources closes the cursor. If an error occurs partway, the rows read
            // before it are still returned.
            while (result != null && result.moveToNext()) {
                ArticleSummary summary = new ArticleSummary();
                summary.id = result.getInt(0);
                summary.title = result.getString(1);
                articles.add(summary);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return articles;
    }

    /**
     * Returns the parent article id (ZSUPERARTICLE) of the article with the given id. It does so
     * only when that parent id is positive and the article's city belongs to the selected guide,
     * and returns -1 otherwise or on failure. The fragment from SqlFragments.cityJoin must provide
     * the alias city, because the next join reads city.zguide.
     */
    public static int countArticlesInCategory(int id, DatabaseAccess db) {
        try (Cursor result = db.rawQuery(" SELECT ZARTICLE.ZSUPERARTICLE FROM ZARTICLE" + SqlFragments.cityJoin("zarticle.zcity")
                + " LEFT JOIN zguide ON zguide.zidmtrip=city.zguide WHERE zguide.zisselected=1  AND ZARTICLE.ZSUPERARTICLE>0 AND zarticle.zidmtrip="
                + id + " LIMIT 1", (String[]) null)) {
            // LIMIT 1 gives at most one row, and moveToFirst is false on an empty cursor, so no
            // match ends at -1.
            if (result != null && result.moveToFirst()) {
                return result.getInt(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return -1;
    }

    /**
     * Returns the description HTML in the language code from AppSettings for an article of a city
     * in the selected guide. The given id is matched against zsubject.zidmtrip, not
     * zarticle.zidmtrip. The WHERE clause reads zdescription, so articleDescriptionJoin must
     * supply that table.
     */
    public static String getArticleHtml(int articleId, DatabaseAccess db) {
        // A non-positive id returns null without opening a query.
        if (articleId <= 0) {
            return null;
        }
        try (Cursor result = db.rawQuery("SELECT zdescription.ZTEXTHTML FROM zarticle LEFT JOIN zsubject ON zsubject.zidmtrip=zarticle.zsubject  left join zguide on zguide.zisselected=1  left join zcity city on city.zguide=zguide.zidmtrip "
                + SqlFragments.articleDescriptionJoin(AppSettings.getLanguageCode(db.context))
                + " WHERE  zarticle.zcity=city.zidmtrip AND zsubject.zidmtrip=" + articleId
                + " AND ifnull( zdescription.ZTEXTHTML , '') != '' ",
                (String[]) null)) {
            // There is no ORDER BY, so when several rows match, the first one SQLite yields is
            // used. Rows with empty HTML are already excluded, and null means no match or a
            // failure.
            if (result != null && result.moveToFirst()) {
                return result.getString(0);
            }
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /**
     * Two summaries are equal when their ids match, whatever their titles. Null, a base Article
     * with the same id, or any other type compares false.
     */
    @Override
    public final boolean equals(Object obj) {
        return obj instanceof ArticleSummary && this.id == ((ArticleSummary) obj).id;
    }
}
