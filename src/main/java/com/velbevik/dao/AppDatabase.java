/*
 * Wraps a SQLiteOpenHelper for the app's local database and adds a few thin write helpers on top
 * of it. The package-private constructor builds a helper at schema version 140. Its onUpgrade
 * walks a long chain of version checks in ascending order, so an older file runs every matching
 * step in sequence: adding columns, rebuilding tables, creating indexes and clearing cached rows.
 * Each SQL string goes through runUpgradeSql, which splits the string on semicolons and logs
 * failures instead of throwing them. One step also copies journals and journal entries out of a
 * separate legacy database file. The public constructor builds a helper with no create or upgrade
 * work, and execSql, update, replaceRow and delete each get the writable database from the helper
 * on every call.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velbevik.dao.journal.Journal;
import com.velbevik.dao.journal.JournalEntry;
import com.velbevik.helpers.StoragePaths;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.CommonUtils;
import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.IsoDateFormats;
import com.velbevik.tools.MapManager;
import com.velbevik.tools.TextUtils2;

import java.io.File;

/**
 * Final holder of one SQLiteOpenHelper. The database file is not opened until a data method first
 * asks the helper for the writable database, and that first open is when any onCreate or onUpgrade
 * work runs.
 */
public final class AppDatabase {
    /**
     * Package-visible static slot typed as this class; no code in this class reads or assigns it.
     */
    static AppDatabase instance;

    /**
     * Helper that every data method goes through. getWritableDatabase opens the file lazily, and
     * the helper keeps the open connection, so repeated calls do not reopen it.
     */
    SQLiteOpenHelper    dbHelper;

    /**
     * Builds the helper for the app's main database, named by StoragePaths.getDbName. Passing 140
     * as the version means any existing file whose stored version is lower gets onUpgrade(db,
     * stored, 140) on its next open. A brand-new file gets onCreate instead, and its version is
     * then recorded as 140.
     */
    AppDatabase(Context appContext) {
        // The application context is passed so the helper does not hold on to the caller's own
        // context for the lifetime of the helper.
        dbHelper = new SQLiteOpenHelper(
                appContext.getApplicationContext(),
                StoragePaths.getDbName(appContext),
                null,
                140) {

            // Left empty, so a file created fresh at version 140 gets no tables from this class.
            // Because the stored version becomes 140 right away, none of the upgrade steps below
            // ever run for it.
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            // SQLiteOpenHelper runs this inside one transaction and then sets the stored version
            // to newVersion. Because runUpgradeSql catches every statement error, and the
            // migration block below has its own catches, a failed step is logged and the version
            // still advances. Each block runs when oldVersion is at or below its threshold. For
            // example, a file stored at 120 runs the blocks for 121, 122, 123 and so on up to 139,
            // in the order they appear. Steps can therefore rely on work done by earlier blocks
            // that ran in the same call.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Local alias of the captured context. It is used for the settings write and for
                // the storage-path lookups in the journal migration.
                Context ctx = appContext;

                // Oldest step. It adds three columns, then creates ZUSERREVIEW with indexes, then
                // builds ZPOI indexes. Its UNIQUE ... ON CONFLICT REPLACE clauses mean an insert
                // that collides with an existing row on any of the three keys deletes that row and
                // keeps the new one.
                if (oldVersion <= 9) {
                    // ADD COLUMN fails if the column already exists. runUpgradeSql logs that
                    // failure and goes on, so this line does no harm when a table already has the
                    // column.
                    runUpgradeSql(" ALTER TABLE ZPOI ADD COLUMN ZREVIEWABLE INTEGER ", db);
                    runUpgradeSql(" ALTER TABLE ZGROUPINFO ADD COLUMN ZHAS_REVIEW_ACTIVITIES INTEGER ", db);
                    runUpgradeSql(" ALTER TABLE ZUSERRATING ADD COLUMN ZPOIIDSHARE INTEGER ", db);

                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZUSERREVIEW ( Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER UNIQUE ,   ZALREADYSUGGESTED INTEGER not null default 0, ZIDSHARE INTEGER UNIQUE, ZUSERID INTEGER, ZPOI INTEGER, ZPOIIDSHARE INTEGER, ZPOIIDLOCAL INTEGER, ZCREATEDAT TIMESTAMP,   ZRATING FLOAT, ZSHAREDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZIDLOCAL VARCHAR, ZLANGUAGE VARCHAR, ZNAME VARCHAR, ZTEXT VARCHAR , ZVOYAGEID INTEGER , UNIQUE(ZUSERID,ZVOYAGEID,ZPOI,ZIDMTRIP) ON CONFLICT REPLACE, UNIQUE(ZUSERID,ZVOYAGEID,ZPOIIDSHARE,ZIDMTRIP) ON CONFLICT REPLACE, UNIQUE(ZUSERID,ZVOYAGEID,ZPOIIDLOCAL,ZIDMTRIP) ON CONFLICT REPLACE )  ", db);
                    // Many CREATE INDEX statements in one string. execSQL runs a single statement,
                    // which is why runUpgradeSql splits this string on semicolons and runs each
                    // piece separately.
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS   ZUSERREVIEW_ZUSERID_ZVOYAGEID_ZPOIIDSHARE_INDEX  ON  ZUSERREVIEW (ZUSERID,ZVOYAGEID,ZPOIIDSHARE);  CREATE INDEX IF NOT EXISTS   ZUSERREVIEW_ZUSERID_INDEX  ON  ZUSERREVIEW (ZUSERID);  CREATE INDEX IF NOT EXISTS   ZUSERREVIEW_ZPOIIDSHARE_INDEX  ON  ZUSERREVIEW (ZPOIIDSHARE);  CREATE INDEX IF NOT EXISTS   ZUSERREVIEW_ZPOIIDLOCAL_INDEX  ON  ZUSERREVIEW (ZPOIIDLOCAL);  CREATE INDEX IF NOT EXISTS   ZUSERREVIEW_ZPOI_ZLANGUAGE_INDEX  ON ZUSERREVIEW (ZLANGUAGE);  CREATE INDEX IF NOT EXISTS  ZUSERREVIEW_ZNAME_ZLANGUAGE_INDEX  ON ZUSERREVIEW (ZLANGUAGE,ZNAME);  CREATE INDEX IF NOT EXISTS  ZUSERREVIEW_ZPOI_ZNAME_ZLANGUAGE_INDEX  ON ZUSERREVIEW (ZPOI,ZNAME,ZLANGUAGE); ", db);

                    // The last index here covers ZREVIEWABLE, which only exists because the ALTER
                    // a few lines above ran first. If that ALTER is moved after this line, this
                    // index fails to build.
                    runUpgradeSql("CREATE INDEX IF NOT EXISTS index_poi_subject_active_hidden_featured  ON ZPOI (zsubject,ZISACTIVE,ZHIDDEN,ZFEATURED,ZNAME,ZCATEGORY); CREATE INDEX IF NOT EXISTS  ZPOI_ZCATEGORY_INDEX ON ZPOI (ZCATEGORY); CREATE INDEX IF NOT EXISTS  ZPOI_ZBOOKINGID_INDEX ON ZPOI (ZBOOKINGID); CREATE INDEX IF NOT EXISTS  ZPOI_ZCITY_INDEX ON ZPOI (ZCITY); CREATE INDEX IF NOT EXISTS  ZPOI_ZSUBJECT_INDEX ON ZPOI (ZSUBJECT); CREATE INDEX IF NOT EXISTS  ZPOI_ZFEATURED_INDEX ON ZPOI (ZFEATURED); CREATE INDEX IF NOT EXISTS  ZPOI_ZPICTURE_INDEX ON ZPOI (ZPICTURE); CREATE INDEX IF NOT EXISTS  ZPOI_ZFAVORITE_INDEX ON ZPOI (ZFAVORITE); CREATE INDEX IF NOT EXISTS  ZPOI_ZCITYAREA_INDEX ON ZPOI (ZCITYAREA); CREATE INDEX IF NOT EXISTS  ZPOI_ZGEOFENCE_POSITION_INDEX ON ZPOI (ZGEOFENCE_POSITION); CREATE INDEX IF NOT EXISTS  ZPOI_ZISACTIVE_INDEX ON ZPOI (ZISACTIVE); CREATE INDEX IF NOT EXISTS  ZPOI_ZISACTIVE_ZHIDDEN_ZIDMTRIP_ZIDSHARE_ZIDLOCAL_INDEX ON ZPOI ( ZISACTIVE,ZHIDDEN,zidmtrip,zidshare,zidlocal);CREATE INDEX IF NOT EXISTS  ZPOI_ZHIDDEN_INDEX ON ZPOI (ZHIDDEN); CREATE INDEX IF NOT EXISTS  ZPOI_ZIDSHARE_INDEX ON ZPOI (ZIDSHARE);CREATE INDEX IF NOT EXISTS  ZPOI_ZIDLOCAL_INDEX ON ZPOI (ZIDLOCAL);CREATE INDEX IF NOT EXISTS  ZPOI_ZIDMTRIP_INDEX ON ZPOI (ZIDMTRIP);CREATE INDEX IF NOT EXISTS  ZPOI_ZNAME_NFD_INDEX ON ZPOI (ZNAME_NFD);CREATE INDEX IF NOT EXISTS  ZPOI_ZNAME_INDEX ON ZPOI (ZNAME);CREATE INDEX IF NOT EXISTS  ZPOI_zcity_zsubject_ZGEOFENCE_POSITION_zisactive_ZHIDDEN_INDEX ON ZPOI (zcity,zsubject,ZGEOFENCE_POSITION,zisactive,ZHIDDEN); CREATE INDEX IF NOT EXISTS  ZPOI_ZPOPULARITYRANK_INDEX ON ZPOI (ZPOPULARITYRANK); CREATE INDEX IF NOT EXISTS  ZPOI_ZCITY_ZSUBJECT_ZIDMTRIP_INDEX ON ZPOI (ZCITY,ZSUBJECT,ZIDMTRIP); CREATE INDEX IF NOT EXISTS  ZPOI_ZCITY_ZSUBJECT_INDEX ON ZPOI (ZCITY,ZSUBJECT); CREATE INDEX IF NOT EXISTS  ZPOI_zsubject_ZISACTIVE_ZHIDDEN_ZFEATURED_ZPOPULARITYRANK_INDEX ON ZPOI ( zsubject,ZISACTIVE,ZHIDDEN,ZFEATURED,ZPOPULARITYRANK ); CREATE INDEX IF NOT EXISTS  ZPOI_ZFAVORITE_ZSUBJECT_ISACTIVE_ZHIDDEN_INDEX ON ZPOI (zfavorite,zsubject,ZISACTIVE,ZHIDDEN );   CREATE INDEX IF NOT EXISTS  ZPOI_ZSUBJECT_ZISACTIVE_ZCITY_INDEX ON ZPOI ( zsubject,ZISACTIVE,zcity ); CREATE INDEX IF NOT EXISTS  ZPOI_ZSUBJECT_ZISACTIVE_ZCITY_INDEX11 ON ZPOI ( zcity,ZISACTIVE,ZHIDDEN ,zidmtrip); CREATE INDEX IF NOT EXISTS  ZPOI_ZSUBJECT_ZISACTIVE_ZCITY_INDEX21 ON ZPOI ( zcity,ZISACTIVE,ZHIDDEN ,zidshare); CREATE INDEX IF NOT EXISTS  ZPOI_ZSUBJECT_ZISACTIVE_ZCITY_INDEX31 ON ZPOI ( zcity,ZISACTIVE,ZHIDDEN ,zidlocal); CREATE INDEX IF NOT EXISTS  ZPOI_ZIDMTRIP_ZISACTIVE_ZIDLOCAL ON ZPOI ( ZIDMTRIP,ZISACTIVE ,zidlocal); CREATE INDEX IF NOT EXISTS  ZPOI_ZREVIEWABLE ON ZPOI ( ZREVIEWABLE); ", db);
                    // Builds an index on the ZHAS_REVIEW_ACTIVITIES column that was added earlier
                    // in this same block, so it must stay after that ALTER.
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS ZGROUPINFO_ZHAS_REVIEW_ACTIVITIES_INDEX ON ZGROUPINFO (ZHAS_REVIEW_ACTIVITIES); ", db);
                }

                if (oldVersion <= 12) {
                    // The DEFAULT 1 clause fills the new column with 1 for every existing row as
                    // well as for later inserts that omit the column.
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZSHOWINDESTINATION INTEGER DEFAULT 1 ", db);
                }

                if (oldVersion <= 13) {
                    // Deletes cached translation rows for exactly two ZMODELTYPE values. Every
                    // other translation is left in place.
                    runUpgradeSql(" delete from ZTRANSLATION where ZMODELTYPE='expense_categories' or ZMODELTYPE='payment_modes' ", db);
                }

                if (oldVersion <= 14) {
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZTRIPLOCAL VARCHAR ", db);
                }

                if (oldVersion <= 15) {
                    runUpgradeSql(" ALTER TABLE ZVISIT ADD COLUMN ZBOOKING_URL VARCHAR ", db);
                    runUpgradeSql(" ALTER TABLE ZVISIT ADD COLUMN ZISOPTIONEL INTEGER ", db);
                }

                if (oldVersion <= 16) {
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZISACCOMMODATION INTEGER DEFAULT 0 ", db);
                }

                if (oldVersion <= 21) {
                    // Clears ZDATADOWNLOAD rows by zfile. The ifnull turns a NULL language into an
                    // empty string, so a row with a NULL ZLANGUAGE and zfile 'guides' fails the
                    // first clause, matches none of the listed names, and is kept.
                    runUpgradeSql(" delete from ZDATADOWNLOAD where ( ifnull(ZLANGUAGE,'')!='' and zfile !='cities') or zfile = 'articles' or zfile = 'main'  or zfile = 'article_category_conf' ", db);
                    // Deletes translations in which either ZMODELIDSHARE or ZNAME_NFD is NULL or
                    // empty. The ifnull makes a NULL value count the same as an empty one.
                    runUpgradeSql(" delete from ZTRANSLATION  where ifnull(ZMODELIDSHARE,'')==''  or ifnull(ZNAME_NFD,'')=='' ", db);
                }

                if (oldVersion <= 22) {
                    // Drop and recreate. Every existing ZACTIVEITEM row is lost. If the table does
                    // not exist, the drop fails and is logged, and the create still runs.
                    runUpgradeSql(" drop table ZACTIVEITEM ", db);

                    // Rows are unique per (ZIDMTRIP, ZVOYAGEID, ZACTIVEITEMTYPE). Inserting a
                    // second row with the same triple replaces the first one instead of failing.
                    runUpgradeSql( "CREATE TABLE IF NOT EXISTS ZACTIVEITEM ( Z_PK INTEGER PRIMARY KEY UNIQUE ,"
                            + " ZIDMTRIP INTEGER , ZVOYAGEID INTEGER , ZACTIVEITEMNAME VARCHAR ,  ZACTIVEITEMTYPE VARCHAR ,"
                            + " ZAFFILIATEID VARCHAR, ZAFFILIATESUBID VARCHAR,  ZANCILLARYTYPE VARCHAR , ZISACTIVE INTEGER ,"
                            + " ZPROVIDERNAME VARCHAR ,ZDATA VARCHAR , UNIQUE(ZIDMTRIP, ZVOYAGEID,ZACTIVEITEMTYPE) ON CONFLICT REPLACE )", db);

                    // Two indexes in one string, split on the semicolon by runUpgradeSql and run
                    // one at a time.
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS  ZACTIVEITEM_ZVOYAGEID_INDEX ON ZACTIVEITEM (ZVOYAGEID); "
                            + "CREATE INDEX IF NOT EXISTS  ZACTIVEITEM_ZIDMTRIP_INDEX ON ZACTIVEITEM (ZIDMTRIP); ", db);
                }

                if (oldVersion <= 25) {
                    // ZTRIPINFO is rebuilt empty. The UNIQUE(ZIDSHARE) ON CONFLICT REPLACE clause
                    // below keeps at most one row per ZIDSHARE.
                    runUpgradeSql(" drop table ZTRIPINFO ", db);

                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZTRIPINFO"
                            + " (  ZIDSHARE INTEGER, ZTRIPIDSHARE INTEGER, ZDESC VARCHAR,"
                            + " ZLANGUAGE VARCHAR, ZNAME VARCHAR, ZTHEME VARCHAR ,"
                            + " UNIQUE(ZIDSHARE) ON CONFLICT REPLACE ) ", db);

                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS  ZTRIPINFO_ZIDSHARE_ZLANGUAGE_INDEX ON ZTRIPINFO (ZIDSHARE,ZLANGUAGE); "
                            + " CREATE INDEX IF NOT EXISTS  ZTRIPINFO_ZTRIP_INDEX ON ZTRIPINFO (ZTRIPIDSHARE); ", db);
                    // Removes trip rows flagged with zistemplate=1. Rows whose flag is any other
                    // value, including NULL, are kept.
                    runUpgradeSql("delete from ztrip where ztrip.zistemplate=1", db);
                }

                if (oldVersion <= 26) {
                    // Adds a nullable column to ZPOI. Existing rows read NULL until something
                    // writes it.
                    runUpgradeSql(" ALTER TABLE ZPOI ADD COLUMN ZGEOFENCE_NOTIFIED INTEGER ", db);
                }

                if (oldVersion <= 27) {
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZAIRPORT VARCHAR ", db);
                }

                if (oldVersion <= 28) {
                    // Both the download record and the translations for one model type are cleared
                    // in the same step.
                    runUpgradeSql(" delete from ZDATADOWNLOAD where zfile = 'tag_conf' ", db);
                    runUpgradeSql(" delete from ZTRANSLATION where zmodeltype='tag' ", db);
                }

                if (oldVersion <= 29) {
                    runUpgradeSql(" delete from ZDATADOWNLOAD where zfile = 'subject_conf' ", db);
                    // Deletes every ZCATEGORY row, together with the ZDATADOWNLOAD row named
                    // 'subject_conf' on the line above.
                    runUpgradeSql(" delete from ZCATEGORY ", db);
                }

                if (oldVersion <= 31) {
                    runUpgradeSql(" ALTER TABLE ZVISIT ADD COLUMN ZREMINDER VARCHAR ", db);
                }

                if (oldVersion <= 34) {
                    runUpgradeSql(" delete from ZDATADOWNLOAD where zfile = 'article_category_conf' ", db);
                    // Same pattern as the step above: the 'article_category_conf' download row and
                    // all ZARTICLECATEGORY rows are removed together.
                    runUpgradeSql(" delete from ZARTICLECATEGORY ", db);
                }

                if (oldVersion <= 36) {
                    runUpgradeSql(" ALTER TABLE ZPOI ADD COLUMN ZISTRACKING INTEGER ", db);
                }

                if (oldVersion <= 37) {
                    runUpgradeSql(" ALTER TABLE ZGROUPINFO ADD COLUMN ZDATA VARCHAR ", db);
                }

                if (oldVersion <= 41) {
                    // ZREVIEW is dropped and recreated, so existing reviews are lost. The new
                    // table's UNIQUE key covers five columns, and a colliding insert replaces the
                    // existing row.
                    runUpgradeSql(" drop table ZREVIEW ", db);

                    runUpgradeSql(
                            "CREATE TABLE IF NOT EXISTS ZREVIEW ( Z_PK INTEGER PRIMARY KEY, ZIDMTRIP INTEGER   ,   ZALREADYSUGGESTED INTEGER not null default 0, ZIDSHARE INTEGER, ZUSERID INTEGER, ZPOI INTEGER, ZPOIIDSHARE INTEGER,ZPOIIDLOCAL INTEGER, ZCREATEDAT TIMESTAMP, ZPOSTONFACEBOOKAT TIMESTAMP, ZRATING FLOAT, ZSHAREDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZIDLOCAL VARCHAR, ZLANGUAGE VARCHAR, ZNAME VARCHAR, ZTEXT VARCHAR , ZUSERASKTOPOSTONFACEBOOK INTEGER, UNIQUE(ZIDMTRIP,ZPOI,ZPOIIDSHARE,ZPOIIDLOCAL,ZLANGUAGE) ON CONFLICT REPLACE )  ", db);
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS  ZREVIEW_ZIDSHARE_INDEX  ON ZREVIEW (ZIDSHARE);  CREATE INDEX IF NOT EXISTS  ZREVIEW_ZPOI_INDEX  ON ZREVIEW (ZPOI);  CREATE INDEX IF NOT EXISTS  ZREVIEW_ZPOIIDSHARE_INDEX  ON ZREVIEW (ZPOIIDSHARE);  CREATE INDEX IF NOT EXISTS  ZREVIEW_ZPOIIDLOCAL_INDEX  ON ZREVIEW (ZPOIIDLOCAL);  CREATE INDEX IF NOT EXISTS  ZREVIEW_ZPOI_ZLANGUAGE_INDEX  ON ZREVIEW (ZLANGUAGE);  CREATE INDEX IF NOT EXISTS  ZREVIEW_ZNAME_ZLANGUAGE_INDEX  ON ZREVIEW (ZNAME);  CREATE INDEX IF NOT EXISTS  ZREVIEW_ZPOI_ZNAME_ZLANGUAGE_INDEX  ON ZREVIEW (ZPOI,ZNAME); ", db);

                    // Also removes the 'cities' download row as part of this step.
                    runUpgradeSql(" delete from ZDATADOWNLOAD where zfile = 'cities' ", db);
                }

                if (oldVersion <= 42) {
                    // SQLite needs a non-null default to add a NOT NULL column. Existing
                    // categories therefore get 1 in ZISSELECTED.
                    runUpgradeSql(" ALTER TABLE ZCATEGORY ADD COLUMN ZISSELECTED INTEGER not null default 1 ", db);
                }

                if (oldVersion <= 43) {
                    // Same as the category step: every existing tag gets ZISSELECTED set to 1
                    // through the default.
                    runUpgradeSql(" ALTER TABLE ZTAG ADD COLUMN ZISSELECTED INTEGER not null default 1 ", db);
                }

                if (oldVersion <= 44) {
                    // ZDESCRIPTION is rebuilt. ZLANGUAGE is NOT NULL in the new table, and the
                    // four UNIQUE REPLACE keys mean an insert matching any one of them replaces
                    // the row it collides with.
                    runUpgradeSql(" drop table ZDESCRIPTION ", db);

                    runUpgradeSql(
                            "CREATE TABLE IF NOT EXISTS ZDESCRIPTION ( Z_PK INTEGER PRIMARY KEY AUTOINCREMENT  NOT NULL, ZIDMTRIP INTEGER UNIQUE , ZIDSHARE INTEGER , ZARTICLE INTEGER , ZPOI INTEGER, ZPOIIDSHARE INTEGER ,ZPOIIDLOCAL VARCHAR ,  ZCREATEDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZEXTERNALLINK VARCHAR, ZLANGUAGE VARCHAR NOT NULL, ZSUBJECT VARCHAR, ZTEXTHTML VARCHAR, UNIQUE(ZIDMTRIP,ZIDSHARE,ZARTICLE,ZPOI ,ZLANGUAGE) ON CONFLICT REPLACE, UNIQUE(ZIDMTRIP,ZIDSHARE,ZARTICLE, ZPOIIDSHARE ,ZLANGUAGE) ON CONFLICT REPLACE, UNIQUE(ZIDMTRIP,ZIDSHARE,ZARTICLE, ZPOIIDLOCAL,ZLANGUAGE) ON CONFLICT REPLACE, UNIQUE( ZPOIIDLOCAL,ZLANGUAGE) ON CONFLICT REPLACE )  ", db
                    );
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZPOI_INDEX  ON ZDESCRIPTION (ZPOI);  CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZPOIIDLOCAL_INDEX  ON ZDESCRIPTION (ZPOIIDLOCAL);  CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZLANGUAGE_INDEX  ON ZDESCRIPTION (ZLANGUAGE);  CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZIDSHARE_INDEX  ON ZDESCRIPTION (ZIDSHARE); CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZARTICLE_INDEX ON ZDESCRIPTION (ZARTICLE); CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZARTICLE_ZTEXTHTML_INDEX ON ZDESCRIPTION (ZARTICLE,ZTEXTHTML); CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZPOI_ZLANGUAGE_INDEX ON ZDESCRIPTION (ZPOI,ZLANGUAGE);  CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZPOIIDLOCAL_ZLANGUAGE_INDEX ON ZDESCRIPTION (ZPOIIDLOCAL,ZLANGUAGE);  CREATE INDEX IF NOT EXISTS  ZDESCRIPTION_ZPOIIDSHARE_ZLANGUAGE_INDEX ON ZDESCRIPTION (ZPOIIDSHARE,ZLANGUAGE); ", db);

                    // Removes language-specific 'cities' rows plus several named files. A 'cities'
                    // row with a NULL or empty language fails the first clause through ifnull and
                    // is kept.
                    runUpgradeSql(" delete from ZDATADOWNLOAD where " +
                            " ( ifnull(ZLANGUAGE,'')!='' and zfile ='cities') " +
                            " or zfile = 'articles'  or zfile = 'languages'  or zfile = 'guide_pois' " +
                            " or zfile = 'languages' ", db);
                }

                if (oldVersion <= 45) {
                    // Keeps only three named zfile values. In SQLite, a NULL zfile makes each !=
                    // comparison NULL, so rows with a NULL zfile are not deleted either.
                    runUpgradeSql(" delete from ZDATADOWNLOAD where " +
                            " zfile !='poi_pictures'  and zfile !='station_names'  and zfile !='street_names' ", db);
                }

                if (oldVersion <= 47) {
                    // ZLEGAL keeps one row per (ZMODELTYPE, ZMODELID, ZLANGUAGE). A repeat insert
                    // of the same key replaces the stored row.
                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZLEGAL (z_pk INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , ZLANGUAGE VARCHAR NOT NULL , ZMODELTYPE VARCHAR NOT NULL, ZMODELID INTEGER NOT NULL , ZLINK VARCHAR   NOT NULL  , ZDATA VARCHAR, UNIQUE(ZMODELTYPE, ZMODELID,ZLANGUAGE ) ON CONFLICT REPLACE )", db);
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS index_modeltype_languages ON ZLEGAL (ZMODELTYPE,ZLANGUAGE,ZMODELID);", db);

                    // Deletes the 'main' download rows only for SKUs that belong to guides whose
                    // zguidetype is 'app', found through a subquery on zguide.
                    runUpgradeSql("delete from ZDATADOWNLOAD where zsku in ( select zguide.zsku from zguide where zguidetype='app'  ) and zfile='main'", db);
                }

                if (oldVersion <= 48) {
                    // Existing POIs get 0 through the NOT NULL default.
                    runUpgradeSql(" ALTER TABLE ZPOI ADD COLUMN ZISCRUISE INTEGER not null default 0 ", db);
                }

                if (oldVersion <= 49) {
                    // In SQLite, == is the same as =, so this deletes the 'poi_pictures' download
                    // row.
                    runUpgradeSql(" delete from ZDATADOWNLOAD where  zfile =='poi_pictures' ", db);
                }

                if (oldVersion <= 50) {
                    // Seven ZTRANSLATION indexes in one string. IF NOT EXISTS keeps each one from
                    // failing when it is already there.
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS index_modeltype_languages ON ZTRANSLATION (ZMODELTYPE,ZLANGUAGE,ZMODELID); CREATE INDEX IF NOT EXISTS  ZTRANSLATION_ZMODELTYPE_INDEX ON ZTRANSLATION (ZMODELTYPE); CREATE INDEX IF NOT EXISTS  ZTRANSLATION_ZMODELID_INDEX ON ZTRANSLATION (ZMODELID); CREATE INDEX IF NOT EXISTS  ZTRANSLATION_ZNAME_INDEX ON ZTRANSLATION (ZNAME); CREATE INDEX IF NOT EXISTS  ZTRANSLATION_ZNAME_NFD_INDEX ON ZTRANSLATION (ZNAME_NFD); CREATE INDEX IF NOT EXISTS  ZTRANSLATION_ZLANGUAGE_INDEX ON ZTRANSLATION (ZLANGUAGE);  CREATE INDEX IF NOT EXISTS index_modeltype_languages_modelidshare ON ZTRANSLATION (ZMODELTYPE,ZLANGUAGE,ZMODELIDSHARE); ", db);
                }

                if (oldVersion <= 52) {
                    // Existing destinations get 0 in ZCRUISEID through the NOT NULL default.
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZCRUISEID INTEGER not null default 0 ", db);
                }

                if (oldVersion <= 53) {
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZENDTIME VARCHAR ", db);
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZSTARTTIME VARCHAR ", db);
                    // Only ZVIEWDAY is NOT NULL with a default of 0. The two time columns added
                    // just above start as NULL.
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZVIEWDAY INTEGER not null default 0 ", db);
                }

                if (oldVersion <= 55) {
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZLATITUDE FLOAT ", db);
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZLONGITUDE FLOAT ", db);
                    // Adds three nullable location columns to ZDESTINATIONS. Existing rows read
                    // NULL for all three.
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZTRIPGEOPOINT VARCHAR ", db);
                }

                if (oldVersion <= 56) {
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZUSERSHIPSTOPLAT FLOAT ", db);
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZUSERSHIPSTOPLON FLOAT ", db);
                    // Adds three nullable ship-stop columns to ZVOYAGE. Existing rows read NULL
                    // for all three.
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZUSERSHIPSTOPEXPIRATION TIMESTAMP ", db);

                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZTIMESTAMP TIMESTAMP ", db);
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZUSERUPDATE TIMESTAMP ", db);
                    // Adds ZUSERUPDATE to ZGUIDE. The same column name was added to ZVOYAGE two
                    // lines above.
                    runUpgradeSql(" ALTER TABLE ZGUIDE ADD COLUMN ZUSERUPDATE TIMESTAMP ", db);
                    runUpgradeSql(" ALTER TABLE ZGUIDE ADD COLUMN ZTRAVELUPDATE TIMESTAMP ", db);
                }

                if (oldVersion <= 57) {
                    // ZVOYAGE is dropped and recreated with every column that the later ALTER
                    // steps add. When coming from 57 or lower, those later ALTERs on ZVOYAGE fail
                    // because the column already exists, and they are logged. For example, the
                    // ZHEADERURL step for 64 fails this way. All voyage rows are lost.
                    runUpgradeSql(" drop table ZVOYAGE ", db);

                    // zrole is NOT NULL with default 'traveler', and ZGROUPID defaults to -1.
                    // Inserts that omit these columns get those values.
                    runUpgradeSql("CREATE TABLE  IF NOT EXISTS   ZVOYAGE ( ZIDMTRIP INTEGER PRIMARY KEY NOT NULL UNIQUE , ZDESCRIPTION VARCHAR , ZENDDATE TIMESTAMP , ZNAME VARCHAR , ZSTARTDATE TIMESTAMP , ZISMAIN INTEGER DEFAULT 0 , ZSHOULDUPDATE INTEGER DEFAULT 1 , zfirst_product_sku VARCHAR , zrole VARCHAR  not null default 'traveler' , ZDATA VARCHAR , zjson VARCHAR , ZTRAVELTYPE VARCHAR , ZAIRPORT VARCHAR , ZMAINTRIP INTEGER , ZUSERSHIPSTOPLAT FLOAT , ZUSERSHIPSTOPLON FLOAT , ZUSERSHIPSTOPEXPIRATION TIMESTAMP , ZTIMESTAMP TIMESTAMP , ZUSERUPDATE TIMESTAMP , ZHEADERURL VARCHAR , ZGROUPID INTEGER not null default -1 , ZCREATORID INTEGER , ZISOFFLINE INTEGER not null default 0 , ZISSCHEDULED INTEGER not null default 0 , ZIDENTIFIER VARCHAR , ZSMTOKEN VARCHAR , ZBOOKINGSTATUS VARCHAR , ZHASSAFETYSCORES INTEGER not null default 0 )", db);

                    // Three ZVOYAGE indexes in one string, split on the semicolons and run one at
                    // a time.
                    runUpgradeSql("CREATE INDEX IF NOT EXISTS  ZVOYAGE_ZISMAIN_INDEX ON ZVOYAGE (ZISMAIN);"
                            + "CREATE INDEX IF NOT EXISTS  ZVOYAGE_ZBOOKINGSTATUS_ZROLE_INDEX ON ZVOYAGE (ZBOOKINGSTATUS,zrole);"
                            + "CREATE INDEX IF NOT EXISTS  ZVOYAGE_ZMAINTRIP_INDEX ON ZVOYAGE (ZMAINTRIP);", db);
                }

                if (oldVersion <= 58) {
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZPICTUREURI VARCHAR ", db);
                }

                if (oldVersion <= 59) {
                    // Existing destinations get 1 in ZDOWNLOADSTATUS, while a later step maps the
                    // value 2 back to 1.
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZDOWNLOADSTATUS INTEGER not null default 1", db);
                }

                if (oldVersion <= 60) {
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZSKPKG VARCHAR ", db);
                }

                if (oldVersion <= 61) {
                    runUpgradeSql(" ALTER TABLE ZPICTURE ADD COLUMN ZISSYNC INTEGER not null default 0 ", db);
                    // Both picture tables get ZISSYNC=0, so existing rows read as not synced.
                    runUpgradeSql(" ALTER TABLE ZGRAPHIC ADD COLUMN ZISSYNC INTEGER not null default 0 ", db);
                }

                if (oldVersion <= 62) {
                    // A settings write, not SQL. It happens as part of this upgrade call but
                    // outside the database statements.
                    AppSettings.getInstance(ctx).putBoolean("DISPLAY_ALL_PARAM", true);

                    // Sets ZISSELECTEDBYUSER to 1 for every subject row.
                    runUpgradeSql(" update zsubject set ZISSELECTEDBYUSER=1 ", db);
                }

                if (oldVersion <= 63) {
                    runUpgradeSql(" ALTER TABLE ZGUIDE ADD COLUMN ZDOWNLOADSTATUS INTEGER not null default 2", db);
                    // Existing guides are overwritten to 10. Rows inserted later that omit the
                    // column get the column default of 2 instead.
                    runUpgradeSql(" update ZGUIDE set ZDOWNLOADSTATUS= 10", db);
                }

                if (oldVersion <= 64) {
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZHEADERURL VARCHAR ", db);
                }

                if (oldVersion <= 65) {
                    // Turns NULL languages into empty strings, so later queries that compare
                    // zlanguage to '' also match these rows.
                    runUpgradeSql(" update zpicture set zlanguage='' where zlanguage is null ", db);
                }

                if (oldVersion <= 70) {
                    // Empties ZOPERATIONHOURS completely.
                    runUpgradeSql(" delete from ZOPERATIONHOURS ", db);
                }

                if (oldVersion <= 71) {
                    runUpgradeSql(" delete from ZDATADOWNLOAD  where  zfile = 'cities' or zfile='poi_popularities' ", db);
                }

                if (oldVersion <= 73) {
                    // ZANCILLARY is rebuilt with a composite primary key (ZIDMTRIP, ZISCUSTOM) ON
                    // CONFLICT REPLACE. The same id can therefore hold one row for each ZISCUSTOM
                    // value.
                    runUpgradeSql(" drop table ZANCILLARY ", db);

                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZANCILLARY ("
                            + "  ZIDMTRIP INTEGER NOT NULL default -1 , ZNAME VARCHAR , ZURL VARCHAR , ZISACTIVE INTEGER "
                            + " , ZURLISTEMPLATE INTEGER , ZSOURCETYPE INTEGER , ZSUBJECT INTEGER , ZAFFILIATE_ID VARCHAR , ZAFFILIATE_SUB_ID"
                            + " VARCHAR , ZCOLOR VARCHAR , ZPRODUCT_SKU VARCHAR , ZSYMBOL VARCHAR , ZISCUSTOM INTEGER NOT NULL default 0 ,"
                            + " ZTYPE VARCHAR , ZURLTRANSLATIONS VARCHAR , ZTRANSLATIONS VARCHAR , ZAFFILIATEFIELDLABEL VARCHAR, PRIMARY KEY (ZIDMTRIP,ZISCUSTOM) ON CONFLICT REPLACE  )  ", db);

                    // ZGROUPINFO is rebuilt and already includes ZOFFICEID, ZCORPORATEID and
                    // zpictureurl. The later ALTERs that add those columns fail and are logged
                    // when upgrading from 73 or lower.
                    runUpgradeSql(" drop table ZGROUPINFO ", db);

                    runUpgradeSql(" CREATE TABLE   IF NOT EXISTS  ZGROUPINFO ( ZGROUPID INTEGER PRIMARY KEY NOT NULL UNIQUE , " +
                            "zaddress1 VARCHAR, zaddress2 VARCHAR, zidshare INTEGER not null default 0, ZUSER INTEGER, zcity VARCHAR, " +
                            "zcountry VARCHAR, zdescription VARCHAR, " +
                            "zemail VARCHAR, zfb_page VARCHAR, zlanguage VARCHAR, zname VARCHAR, zphone VARCHAR, " +
                            "zpictureurl VARCHAR, zwebsite VARCHAR, zzip VARCHAR, ztwpage VARCHAR, zforward_email VARCHAR , ZHAS_REVIEW_ACTIVITIES INTEGER, " +
                            "ZGROUPCONTACTS VARCHAR, ZOFFICEID VARCHAR, ZCORPORATEID VARCHAR, " +
                            "UNIQUE(ZGROUPID) ON CONFLICT REPLACE ) ", db);

                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS ZGROUPINFO_ZHAS_REVIEW_ACTIVITIES_INDEX ON ZGROUPINFO (ZHAS_REVIEW_ACTIVITIES); ", db);

                    // ZGROUPANCILLARY links a group to an ancillary row plus its custom flag. It
                    // has no uniqueness constraint, so repeated inserts store duplicate rows.
                    runUpgradeSql(" CREATE TABLE IF NOT EXISTS ZGROUPANCILLARY ( ZGROUPID INTEGER NOT NULL  "
                            + ", ZANCILLARY  INTEGER NOT NULL , ZANCILLARYISCUSTOM INTEGER NOT NULL , ZAFFILIATEID VARCHAR , ZAFFILIATESUBID VARCHAR ) ", db);
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS ZGROUPANCILLARY_ZGROUPID_INDEX ON ZGROUPINFO (ZGROUPID); ", db);

                    // IF NOT EXISTS leaves an existing ZDESTINATIONS untouched. This full
                    // definition therefore only applies when the table is missing, and older
                    // tables get their columns from the ALTER steps instead.
                    runUpgradeSql("CREATE TABLE  IF NOT EXISTS   ZDESTINATIONS (Z_PK INTEGER PRIMARY KEY NOT NULL UNIQUE , ZCREATEDAT TIMESTAMP, ZENDDATE TIMESTAMP, ZGUIDEID INTEGER, ZGUIDENAME VARCHAR , ZGUIDESKU VARCHAR, ZIDMTRIP INTEGER, ZIDLOCAL VARCHAR, ZIDENTIFIER VARCHAR , ZISACTIVE INTEGER, ZISTEMPLATE INTEGER, ZNAME VARCHAR, ZNBDAYS INTEGER , ZNBHOURS INTEGER, ZNBMINUTES INTEGER, ZSTARTDATE TIMESTAMP, ZUSERID INTEGER , ZVOYAGEID INTEGER, ZVISITS VARCHAR, ZPOI_ID INTEGER, ZUSER_POI INTEGER, zismain INTEGER , ZARRIVAL_CITY VARCHAR , ZDEPARTURE_CITY VARCHAR, ZTRANSPORT_TYPE VARCHAR, ZARRIVAL_IATA VARCHAR , ZDEPARTURE_IATA VARCHAR, ZDEPARTURE_HAS_TIME INTEGER, ZAIRLINE_COMPANY VARCHAR , ZSTARTDATE_TZR TIMESTAMP  , ZENDDATE_TZR TIMESTAMP  , zhasacco INTEGER, zhasbookairport INTEGER, zhaschecking INTEGER  , ZTO_LAYOVER_REMAINING_TIME INTEGER, Z_IS_CHECKING_HIDDEN INTEGER, Z_IS_AIRPORT_TRANSFER_HIDDEN INTEGER, ZUPDATEDAT TIMESTAMP, ZDAY INTEGER, ZDAYDESTINATION INTEGER, ZDAYINTRIP INTEGER  DEFAULT 0 , ZGUIDESSKU VARCHAR, ZMAINTRIP INTEGER, ZSHOWINDESTINATION INTEGER DEFAULT 1 , ZTRIPLOCAL VARCHAR, ZISACCOMMODATION INTEGER DEFAULT 0, ZCRUISEID INTEGER DEFAULT 0, ZSTARTTIME VARCHAR, ZENDTIME VARCHAR , ZVIEWDAY INTEGER DEFAULT 0, ZLATITUDE FLOAT, ZLONGITUDE FLOAT, ZTRIPGEOPOINT VARCHAR , ZPICTUREURI VARCHAR , ZDOWNLOADSTATUS INTEGER not null DEFAULT 1, ZSKPKG VARCHAR , ZIDMTRIPACCOMMODATION INTEGER , ZISLINKED INTEGER, ZHASVC INTEGER  not null DEFAULT 0 , ZISORIGIN INTEGER  not null DEFAULT 0 , ZRADIUS FLOAT, ZACTIVITYID INTEGER , ZHASSAFETYSCORES INTEGER not null default 0  )", db);

                    // Ten destination indexes in one string, split on the semicolons and run one
                    // at a time.
                    runUpgradeSql("CREATE INDEX IF NOT EXISTS  ZDESTINATIONS_ZVOYAGEID_INDEX  ON ZDESTINATIONS (ZVOYAGEID);"
                            + "CREATE INDEX IF NOT EXISTS  ZDESTINATIONS_ZGUIDENAME_INDEX  ON ZDESTINATIONS (ZGUIDENAME);"
                            + "CREATE INDEX IF NOT EXISTS  ZDESTINATIONS_zguidesku_INDEX  ON ZDESTINATIONS (zguidesku);"
                            + "CREATE INDEX IF NOT EXISTS  ZDESTINATIONS_zZMAINTRIP_INDEX  ON ZDESTINATIONS (ZMAINTRIP);"
                            + "CREATE INDEX IF NOT EXISTS  ZDESTINATIONS_ZVOYAGEID_ZDAY_INDEX  ON ZDESTINATIONS (ZVOYAGEID,ZDAY); " +
                            "CREATE INDEX IF NOT EXISTS  ZDESTINATIONS_ZVOYAGEID_ZDAYDESTINATION_INDEX  ON ZDESTINATIONS (ZVOYAGEID,ZDAYDESTINATION); " +
                            "CREATE INDEX IF NOT EXISTS  ZDESTINATIONS_ZVOYAGEID_ZCRUISEID_ZTRANSPORT_TYPE_INDEX  ON ZDESTINATIONS (ZVOYAGEID,ZCRUISEID,Ztransport_type);" +
                            "CREATE INDEX IF NOT EXISTS  ZDESTINATIONS_ZVOYAGEID_ZSHOWINDESTINATION_ZISACCOMMODATION_ZSTARTDATE_INDEX  ON ZDESTINATIONS " +
                            "(ZVOYAGEID,ZSHOWINDESTINATION,ZISACCOMMODATION,zstartdate ); " +
                            "CREATE INDEX IF NOT EXISTS  ZDESTINATIONS_ZVOYAGEID_ZSHOWINDESTINATION_ZISACCOMMODATION_TYPE_ZIDMTRIP_INDEX  ON ZDESTINATIONS " +
                            "(ZVOYAGEID,ZSHOWINDESTINATION,ZISACCOMMODATION,ZIDMTRIP ); ", db);
                    // ZVOYAGE already has ZGROUPID if the rebuild in the step for 57 ran. In that
                    // case this ALTER is logged and skipped.
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZGROUPID INTEGER not null default -1 ", db);
                    // Sets ZSHOULDUPDATE to 1 on every voyage that does not already have 1. Rows
                    // where it is NULL are not matched by != and keep NULL.
                    runUpgradeSql(" update ZVOYAGE set ZSHOULDUPDATE=1 where ZSHOULDUPDATE !=1 ", db);
                    // Deletes the 'main' download rows for SKUs of guides whose zguidetype is
                    // 'app', the same statement the step for 76 repeats.
                    runUpgradeSql(" delete from ZDATADOWNLOAD  where  zfile='main' and zsku in (select zsku from zguide where zguidetype='app')", db);
                }

                if (oldVersion <= 74) {
                    runUpgradeSql(" drop table ZGROUPANCILLARY ", db);
                    // Recreates ZGROUPANCILLARY empty, so any rows stored in it are dropped.
                    runUpgradeSql(" CREATE TABLE IF NOT EXISTS ZGROUPANCILLARY ( ZGROUPID INTEGER NOT NULL  "
                            + ", ZANCILLARY  INTEGER NOT NULL , ZANCILLARYISCUSTOM INTEGER NOT NULL , ZAFFILIATEID VARCHAR , ZAFFILIATESUBID VARCHAR ) ", db);
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS ZGROUPANCILLARY_ZGROUPID_INDEX ON ZGROUPINFO (ZGROUPID); ", db);
                }

                if (oldVersion <= 75) {
                    runUpgradeSql(" ALTER TABLE ZGROUPINFO ADD COLUMN ZOFFICEID VARCHAR ", db);
                    runUpgradeSql(" ALTER TABLE ZGROUPINFO ADD COLUMN ZCORPORATEID VARCHAR ", db);
                }

                if (oldVersion <= 76) {
                    runUpgradeSql(" delete from ZDATADOWNLOAD  where  zfile='main' and zsku in (select zsku from zguide where zguidetype='app')", db);
                }

                if (oldVersion <= 77) {
                    // Fills zcity for POIs whose zidmtrip, zidshare, zcity and zcityarea are all
                    // NULL or below 1. It uses the first bounding box that contains the point and
                    // has the model type chosen by the selected guide's flags. For example, if
                    // ZHASCITYAREAFILTER is 1, only 'city_area' boxes count. If no box contains
                    // the point, the subquery gives NULL and zcity stays unset.
                    runUpgradeSql("update zpoi set zcity=(  select ZBOUNDINGBOX.zmodelid " +
                        "from ZBOUNDINGBOX  left join zguide on zguide.zisselected=1  where " +
                        " ZBOUNDINGBOX.ZMODELID > 0  AND zpoi.zlatitude > ZBOUNDINGBOX.ZMINLATITUDE  AND zpoi.zlatitude <= ZBOUNDINGBOX.ZMAXLATITUDE  " +
                        "AND zpoi.zlongitude > ZBOUNDINGBOX.ZMINLONGITUDE  AND zpoi.zlongitude <= ZBOUNDINGBOX.ZMAXLONGITUDE  AND " +
                        "( CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1  THEN ZBOUNDINGBOX.zmodeltype ='city_area'  ELSE " +
                        " CASE WHEN ZGUIDE.ZHASCITYFILTER == 1  THEN ZBOUNDINGBOX.zmodeltype = 'city'  ELSE ZBOUNDINGBOX.zmodeltype = 'guide'  END END) limit 1 )  " +
                        "where  ifnull(zpoi.zidmtrip,-1)<1  and ifnull(zpoi.zidshare,-1)<1  and ifnull(zpoi.zcity,-1)<1  and ifnull(zpoi.zcityarea,-1)<1 ", db);

                    // Second pass over the same filter. Rows filled by the first pass now have
                    // zcity > 0 because ZMODELID > 0, so they are skipped. Rows still NULL get the
                    // first box of the right type with no coordinate check.
                    runUpgradeSql("update zpoi set zcity=(  select ZBOUNDINGBOX.zmodelid from ZBOUNDINGBOX  left join zguide on zguide.zisselected=1  where " +
                            " ZBOUNDINGBOX.ZMODELID > 0  AND (CASE WHEN ZGUIDE.ZHASCITYAREAFILTER == 1  THEN ZBOUNDINGBOX.zmodeltype ='city_area'  ELSE " +
                            " CASE WHEN ZGUIDE.ZHASCITYFILTER == 1  THEN ZBOUNDINGBOX.zmodeltype = 'city'  ELSE ZBOUNDINGBOX.zmodeltype = 'guide'  END END) limit 1 ) " +
                            " where  ifnull(zpoi.zidmtrip,-1)<1  and ifnull(zpoi.zidshare,-1)<1  and ifnull(zpoi.zcity,-1)<1  and ifnull(zpoi.zcityarea,-1)<1 ", db);
                }

                if (oldVersion <= 78) {
                    // Maps ZDOWNLOADSTATUS 2 to 1 on destinations. Every other value is left as it
                    // is.
                    runUpgradeSql(" update ZDESTINATIONS  set ZDOWNLOADSTATUS=1 where  ZDOWNLOADSTATUS=2", db);
                }

                if (oldVersion <= 79) {
                    // ZACCOMMODATION is keyed by ZIDMTRIP and has one composite index on
                    // (ZVOYAGEID, ZTRIP).
                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZACCOMMODATION ( ZIDMTRIP INTEGER PRIMARY KEY UNIQUE, ZPOI INTEGER, ZPOIIDLOCAL VARCHAR, ZPOIIDSHARE INTEGER, ZTRIP INTEGER, ZCREATEDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZSTARTDAY INTEGER, ZENDDAY INTEGER, ZENDDATE TIMESTAMP, ZSTARTDATE TIMESTAMP, ZRESERVATION_CODE VARCHAR, ZTYPE_OF_ROOM VARCHAR, ZCHECKINTIME VARCHAR, ZCHECKOUTTIME VARCHAR, ZVOYAGEID INTEGER, ZCREATORID INTEGER, ZNAME VARCHAR, ZCOMMENTS VARCHAR , ZCANCELLATION_CONDITIONS VARCHAR , ZBENEFITS VARCHAR , ZHASVC INTEGER  not null DEFAULT 0 , ZUTCOFFSET FLOAT , ZCHAINCODE VARCHAR, ZDATA VARCHAR  )", db);
                    runUpgradeSql("CREATE INDEX IF NOT EXISTS  ZACCOMMODATION_ZVOYAGEID_ZTRIP_INDEX ON ZACCOMMODATION (ZVOYAGEID,ZTRIP);", db);
                }

                if (oldVersion <= 81) {
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZIDMTRIPACCOMMODATION INTEGER ", db);

                    // Transport options are unique per accommodation, departure transport,
                    // position and ZKING. A colliding insert replaces the earlier row.
                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZTRANSPORTOPTION ( Z_PK INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , ZACCOMMODATIONID INTEGER, ZDEPTRANSPORTID INTEGER, ZPOSITION INTEGER, ZSYMBOL VARCHAR, ZCOLOR VARCHAR, ZTITLE VARCHAR, ZTOTALDURATION FLOAT, ZPRICE FLOAT, ZPRICELOW FLOAT, ZPRICEHIGH FLOAT, ZKING VARCHAR , UNIQUE(ZACCOMMODATIONID,ZDEPTRANSPORTID,ZPOSITION,ZKING) ON CONFLICT REPLACE   )", db);
                    runUpgradeSql("CREATE INDEX IF NOT EXISTS  ZTRANSPORTOPTION_ZACCOMMODATIONID_INDEX ON ZTRANSPORTOPTION (ZACCOMMODATIONID);", db);
                }

                if (oldVersion <= 82) {
                    runUpgradeSql(" ALTER TABLE ZVISIT ADD COLUMN ZCREATORID INTEGER ", db);
                }

                if (oldVersion <= 83) {
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZCREATORID INTEGER ", db);
                }

                if (oldVersion <= 84) {
                    // Rebuilt with the same definition as the step for 79, so stored
                    // accommodations are cleared.
                    runUpgradeSql(" drop table ZACCOMMODATION ", db);

                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZACCOMMODATION ( ZIDMTRIP INTEGER PRIMARY KEY UNIQUE, ZPOI INTEGER, ZPOIIDLOCAL VARCHAR, ZPOIIDSHARE INTEGER, ZTRIP INTEGER, ZCREATEDAT TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZSTARTDAY INTEGER, ZENDDAY INTEGER, ZENDDATE TIMESTAMP, ZSTARTDATE TIMESTAMP, ZRESERVATION_CODE VARCHAR, ZTYPE_OF_ROOM VARCHAR, ZCHECKINTIME VARCHAR, ZCHECKOUTTIME VARCHAR, ZVOYAGEID INTEGER, ZCREATORID INTEGER, ZNAME VARCHAR, ZCOMMENTS VARCHAR , ZCANCELLATION_CONDITIONS VARCHAR , ZBENEFITS VARCHAR , ZHASVC INTEGER  not null DEFAULT 0 , ZUTCOFFSET FLOAT , ZCHAINCODE VARCHAR, ZDATA VARCHAR  )", db);
                    runUpgradeSql("CREATE INDEX IF NOT EXISTS  ZACCOMMODATION_ZVOYAGEID_ZTRIP_INDEX ON ZACCOMMODATION (ZVOYAGEID,ZTRIP);", db);
                }

                if (oldVersion <= 85) {
                    // For POIs with zsubject 900000, this sets zfavorite=1 and copies the subject
                    // from the category whose zidmtrip equals the POI's zcategory. If no such
                    // category exists, the subquery yields NULL and zsubject becomes NULL.
                    runUpgradeSql(" update zpoi set  zfavorite=1,  zsubject = ( select  zcategory.zsubject  from zcategory  where  zcategory.zidmtrip=zpoi.zcategory  limit 1) where  zpoi.zsubject= 900000", db);
                }

                if (oldVersion <= 88) {
                    // Rebuilt empty with the same definition as the step for 81.
                    runUpgradeSql(" drop table ZTRANSPORTOPTION ", db);

                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZTRANSPORTOPTION ( Z_PK INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL , ZACCOMMODATIONID INTEGER, ZDEPTRANSPORTID INTEGER, ZPOSITION INTEGER, ZSYMBOL VARCHAR, ZCOLOR VARCHAR, ZTITLE VARCHAR, ZTOTALDURATION FLOAT, ZPRICE FLOAT, ZPRICELOW FLOAT, ZPRICEHIGH FLOAT, ZKING VARCHAR , UNIQUE(ZACCOMMODATIONID,ZDEPTRANSPORTID,ZPOSITION,ZKING) ON CONFLICT REPLACE   )", db);
                    runUpgradeSql("CREATE INDEX IF NOT EXISTS  ZTRANSPORTOPTION_ZACCOMMODATIONID_INDEX ON ZTRANSPORTOPTION (ZACCOMMODATIONID);", db);
                }

                if (oldVersion <= 89) {
                    // Existing POIs get 0 in ZSQUAREFOOTAGE through the NOT NULL default.
                    runUpgradeSql(" ALTER TABLE ZPOI ADD COLUMN ZSQUAREFOOTAGE INTEGER not null DEFAULT 0 ", db);
                }

                // Unlike the other steps, this one uses == and runs only for a file stored at
                // exactly version 92. A file at 91 or 93 skips it.
                if (oldVersion == 92) {
                    runUpgradeSql(" delete from ZDATADOWNLOAD where    zfile  ='street_names' ", db);
                    // Dropping ZSTREETNAME together with its download row means the table is
                    // recreated empty here.
                    runUpgradeSql(" drop table ZSTREETNAME ", db);

                    // One street name per (ZKEY, ZCITY), replaced on conflict, with an index on
                    // (ZCITY, ZKEY).
                    runUpgradeSql(" CREATE TABLE IF NOT EXISTS ZSTREETNAME (Z_PK INTEGER PRIMARY KEY NOT NULL, ZKEY INTEGER, ZCITY INTEGER, ZNAME VARCHAR,UNIQUE(ZKEY,ZCITY) on conflict replace)", db);
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS ZSTREETNAME_ZCITY_ZKEY_INDEX ON ZSTREETNAME (ZCITY,ZKEY) ", db);
                }

                if (oldVersion <= 94) {
                    // Normalises ZDATADOWNLOAD.zidmtrip: a value of 0 becomes -1.
                    runUpgradeSql(" update ZDATADOWNLOAD  set zidmtrip=-1  where  zidmtrip=0 ", db);
                }

                if (oldVersion <= 95) {
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZISOFFLINE INTEGER not null DEFAULT 0 ", db);
                }

                if (oldVersion <= 97) {
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZISLINKED INTEGER ", db);
                }

                if (oldVersion <= 98) {
                    // ZJOURNAL is keyed by a text local id. ZIDSHARE and ZVOYAGEID default to -1,
                    // and ZTRIPJOURNALPRIVACY defaults to 2.
                    runUpgradeSql(" CREATE TABLE  IF NOT EXISTS ZJOURNAL (" +
                            "  ZIDLOCAL VARCHAR  PRIMARY KEY NOT NULL UNIQUE , ZIDSHARE INTEGER not null default -1 ," +
                            " ZCREATEDAT TIMESTAMP , ZSHAREDAT TIMESTAMP , ZUPDATEDAT TIMESTAMP , ZNAME VARCHAR , ZISMAIN INTEGER  not null default 0 , " +
                            "ZTRIPJOURNALPRIVACY INTEGER DEFAULT  2, ZUSERID INTEGER , ZISACTIVE INTEGER not null default 1 , ZVOYAGEID INTEGER not null default -1 , " +
                            "ZREMOVED INTEGER DEFAULT 0 , ZISSYNC INTEGER DEFAULT 1 , ZFIRSTPICTUREURL VARCHAR , ZENTRIESCOUNT VARCHAR  ) ", db);

                    // Entries point to their journal through ZJOURNALIDLOCAL, which is NOT NULL.
                    // ZTYPE is also NOT NULL, so the migration below must always write a type.
                    runUpgradeSql(" CREATE TABLE  IF NOT EXISTS ZJOURNALENTRY (" +
                            " ZIDLOCAL VARCHAR  PRIMARY KEY NOT NULL UNIQUE , ZIDSHARE INTEGER , ZPOIIDMTRIP INTEGER , ZSHOULDSHAREONFACEBOOK INTEGER , " +
                            "ZALREADYSHAREONFACEBOOK INTEGER DEFAULT 0 , ZJOURNALIDSHARE INTEGER , ZJOURNALIDLOCAL VARCHAR NOT NULL , " +
                            "ZCREATEDAT TIMESTAMP , ZDATE VARCHAR , ZTIME TIMESTAMP , ZLATITUDE FLOAT , ZLONGITUDE FLOAT , ZSHAREDAT TIMESTAMP , " +
                            "ZUPDATEDAT TIMESTAMP , ZIMAGEFILENAME VARCHAR , ZVIDEOFILENAME VARCHAR , ZPOIIDLOCAL VARCHAR , ZTEXT VARCHAR , ZTYPE VARCHAR NOT NULL , " +
                            "ZPOIIDSHARE INTEGER , ZISSYNC INTEGER NOT NULL DEFAULT 1 , ZISUPLOADED INTEGER NOT NULL DEFAULT 1 , ZREMOVED INTEGER DEFAULT 0  " +
                            ", ZSUBJECTIDMTRIP INTEGER  , ZPOINAME VARCHAR  , ZCATEGORYNAME VARCHAR  " +
                            ", ZCATEGORYIDMTRIP INTEGER , ZISDOWNLOADED INTEGER NOT NULL DEFAULT 1 , ZCREATORID INTEGER  NOT NULL  DEFAULT 0 , ZCREATORNAME VARCHAR , ZURL VARCHAR  )  ", db);

                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS   ZJOURNAL_ZUSERID_INDEX  ON  ZJOURNAL (ZUSERID); ", db);
                    // Index that supports looking up entries by their journal's local id.
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS   ZJOURNALENTRY_ZJOURNALIDLOCAL_INDEX  ON  ZJOURNALENTRY (ZJOURNALIDLOCAL); ", db);

                    // Adds the journal link column to ZVOYAGE. It is nullable, so existing voyages
                    // read NULL.
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZJOURNALIDLOCAL VARCHAR ", db);

                    // migrate journals and entries from the legacy users_article database
                    if( (new File(StoragePaths.getInstance(ctx).getDataDir()+"/"+"users_article")).exists() ){
                        // The legacy database handle and the cursor are declared outside the try
                        // block so the finally block can close whichever of them was opened.
                        DatabaseFacade dbFacade = null;
                        Cursor c = null;

                        try{
                            // Opens the legacy users_article file, located under mtripDir, through
                            // DatabaseFacade.
                            dbFacade = new DatabaseFacade(appContext,StoragePaths.getInstance(ctx).mtripDir+"/"+"users_article" ,100 );

                            // Each column gets a unique alias so getColumnIndex below finds it by
                            // that name.
                            String sqlName = "zjournal.zidshare as zjournal_zidshare ,"+
                                    "zjournal.ZTRIPJOURNALPRIVACY as zjournal_ZTRIPJOURNALPRIVACY ," +
                                    "zjournal.zidlocal as zjournal_zidlocal ," +
                                    "zjournal.ZNAME as zjournal_zname ," +
                                    "zjournal.ZUSERID as zjournal_zuserid ," +
                                    "zjournal.ZCREATEDAT as zjournal_zcreatedat ," +
                                    "zjournal.ZUPDATEDAT as zjournal_zupdatedat";

                            // Newest journal first. The first row read becomes the main journal.
                            String sql = "select  " + sqlName + " from ZJOURNAL " +
                                    " order by zjournal.ZCREATEDAT desc ";

                            c = dbFacade.rawQuery( sql, null );
                            // A null or empty journal result skips the entry migration too,
                            // because the entry query lives inside this block.
                            if (c != null && c.getCount() > 0) {
                                MapManager.isOffline();

                                // One ContentValues is reused for every journal and entry. It is
                                // cleared before each row is filled so that fields from the
                                // previous row do not carry over.
                                ContentValues values = new ContentValues();
                                Journal j;
                                JournalEntry entry;
                                String journalMainIdLocal = null;
                                File oldPictureFile, newPictureFile;

                                while (c.moveToNext()) {
                                    j = new Journal();
                                    j.id = c.getInt(c.getColumnIndex("zjournal_zidshare"));
                                    j.privacy = c.getInt(c.getColumnIndex("zjournal_ZTRIPJOURNALPRIVACY"));
                                    j.name = c.getString(c.getColumnIndex("zjournal_zname"));
                                    j.idLocal = c.getString(c.getColumnIndex("zjournal_zidlocal"));
                                    j.userId = c.getInt(c.getColumnIndex("zjournal_zuserid"));
                                    // Migrated journals are not tied to any voyage. -1 matches the
                                    // column default.
                                    j.voyageId = -1;
                                    // Timestamps are copied as raw long values, unconverted.
                                    j.updatedAt = c.getLong(c.getColumnIndex("zjournal_zupdatedat"));
                                    j.createdAt = c.getLong(c.getColumnIndex("zjournal_zcreatedat"));

                                    // Only the first row, the newest by ZCREATEDAT, is flagged
                                    // main, and only when journalMainIdLocal is still null.
                                    if (journalMainIdLocal == null) {
                                        journalMainIdLocal = j.idLocal;
                                        j.isMain = true;
                                    }

                                    // Per-journal try: a failing row is logged and the loop moves
                                    // on to the next journal.
                                    try {
                                        values.clear();
                                        values.put("ZIDSHARE", j.id);
                                        values.put("ZUSERID", j.userId);
                                        values.put("ZNAME", j.name);
                                        values.put("ZIDLOCAL", j.idLocal);
                                        // isActive is not read from the cursor, so the stored
                                        // value is whatever a new Journal carries.
                                        values.put("ZISACTIVE", j.isActive ? 1 : 0);
                                        values.put("ZTRIPJOURNALPRIVACY", j.privacy);
                                        values.put("ZVOYAGEID", j.voyageId);
                                        values.put("ZCREATEDAT", j.createdAt);
                                        values.put("ZUPDATEDAT", j.updatedAt);
                                        values.put("ZISMAIN", j.isMain ? 1 : 0);

                                        // Upsert keyed by zidlocal. update returns the number of
                                        // rows changed, and 0 means no such journal yet, so the
                                        // row is inserted. Re-running the migration updates rows
                                        // instead of duplicating them.
                                        if (db.update("zjournal", values, "zidlocal=?", new String[]{j.idLocal}) <= 0) {
                                            db.insert("zjournal", null, values);
                                        }
                                    }catch(Exception ex){
                                        ExceptionReporter.logException( ex,false );
                                    }
                                }

                                // only the most recently created journal stays marked as main
                                values.clear();
                                // Clears the main flag on every journal first. Journals already in
                                // the target table with zismain=1 therefore lose it as well.
                                values.put("zismain", 0);
                                db.update("ZJOURNAL", values, "zismain!=0", null);
                                values.put("zismain", 1);
                                // Then sets the flag on the newest migrated journal only. For
                                // example, with legacy journals A (newest) and B plus an existing
                                // main C, only A ends with zismain=1.
                                db.update("ZJOURNAL", values, "zidlocal=?", new String[]{journalMainIdLocal});

                                // The journal cursor is closed before c is reassigned to the entry
                                // query, so it does not stay open.
                                CommonUtils.closeCursor(c);

                                // The entry type is aliased ZJOURNAL_ZTYPE even though it comes
                                // from ZJOURNALENTRY. The reads below use that alias.
                                String sqlName3 = "ZJOURNALENTRY.ZIDSHARE as ZJOURNALENTRY_ZIDSHARE, " +
                                        "zjournal.ZIDLOCAL as ZJOURNAL_ZIDLOCAL , " +
                                        "zjournal.zidshare as ZJOURNAL_ZIDSHARE ," +
                                        "ZJOURNALENTRY.ZTYPE as ZJOURNAL_ZTYPE ," +
                                        "ZJOURNALENTRY.ZLATITUDE as ZJOURNALENTRY_ZLATITUDE ," +
                                        "ZJOURNALENTRY.ZLONGITUDE as ZJOURNALENTRY_ZLONGITUDE ," +
                                        "ZJOURNALENTRY.ZTEXT as ZJOURNALENTRY_ZTEXT ," +
                                        "ZJOURNALENTRY.ZIMAGEFILENAME as ZJOURNALENTRY_ZIMAGEFILENAME ," +
                                        "ZJOURNALENTRY.ZDATE as ZJOURNALENTRY_ZDATE ," +
                                        "ZJOURNALENTRY.ZPOIIDMTRIP as ZJOURNALENTRY_ZPOIIDMTRIP ," +
                                        "ZJOURNALENTRY.ZIDLOCAL as ZJOURNALENTRY_ZIDLOCAL ," +
                                        "ZJOURNALENTRY.ZCREATEDAT as ZJOURNALENTRY_ZCREATEDAT ";
                                // Left join on the legacy integer key. An entry whose journal is
                                // missing is still read, with NULL journal fields.
                                String sql3 = "select " + sqlName3 + " from ZJOURNALENTRY " +
                                        " left join zjournal on zjournal.z_pk=ZJOURNALENTRY.zjournal ";

                                c = dbFacade.rawQuery(sql3, null);
                                if (c != null) {
                                    while (c.moveToNext()) {
                                        // Per-entry try: one bad entry is logged and the loop
                                        // continues with the next one.
                                        try{
                                            entry = new JournalEntry();
                                            entry.idShare = c.getInt(c.getColumnIndex("ZJOURNALENTRY_ZIDSHARE"));
                                            entry.journalIdLocal = c.getString(c.getColumnIndex("ZJOURNAL_ZIDLOCAL"));
                                            entry.journalIdShare = c.getInt(c.getColumnIndex("ZJOURNAL_ZIDSHARE"));
                                            // Legacy integer type: 1 maps to "picture", and any
                                            // other value, including 0 for NULL, maps to "note".
                                            int entryTypeCode = c.getInt(c.getColumnIndex("ZJOURNAL_ZTYPE"));
                                            entry.entryType = entryTypeCode == 1 ? "picture" : "note";
                                            entry.latitude = c.getDouble(c.getColumnIndex("ZJOURNALENTRY_ZLATITUDE"));
                                            entry.longitude = c.getDouble(c.getColumnIndex("ZJOURNALENTRY_ZLONGITUDE"));
                                            entry.text = c.getString(c.getColumnIndex("ZJOURNALENTRY_ZTEXT"));
                                            entry.imageFileName = c.getString(c.getColumnIndex("ZJOURNALENTRY_ZIMAGEFILENAME"));
                                            // One current time is taken per entry and used as the
                                            // fallback for missing dates and as updatedAt.
                                            long now = System.currentTimeMillis();
                                            long entryDate = c.getLong(c.getColumnIndex("ZJOURNALENTRY_ZDATE"));
                                            // getLong returns 0 for a NULL column. A value of 0 or
                                            // 1 is treated as missing and replaced by now, while
                                            // for example 1500000 is kept.
                                            entry.time = entryDate > 1 ? entryDate : now;
                                            // ZDATE is stored as a GMT date string formatted from
                                            // the same millisecond value that goes into ZTIME.
                                            entry.date = IsoDateFormats.getGmtDateFormat().format(entry.time);
                                            // The legacy ZPOIIDMTRIP value goes into userPoiId,
                                            // which is written to ZPOIIDSHARE below.
                                            entry.userPoiId = c.getInt(c.getColumnIndex("ZJOURNALENTRY_ZPOIIDMTRIP"));
                                            entry.idLocal = c.getString(c.getColumnIndex("ZJOURNALENTRY_ZIDLOCAL"));
                                            long entryCreatedAt = c.getLong(c.getColumnIndex("ZJOURNALENTRY_ZCREATEDAT"));
                                            entry.createdAt = entryCreatedAt > 1 ? entryCreatedAt : now;
                                            // Migrated entries are marked unsynced. Pictures (type
                                            // 1) are also marked not uploaded, while notes count
                                            // as uploaded.
                                            entry.updatedAt = now;
                                            entry.isSynced = false;
                                            entry.isUploaded = entryTypeCode != 1;

                                            // move the picture from its legacy extension-less name to the current path
                                            if( ! TextUtils2.isBlank(entry.imageFileName)){
                                                // Builds the old on-disk name by stripping the last
                                                // extension, but only when the dot is past index 0.
                                                // For example, "a.b.jpg" gives "a.b", "abc" stays
                                                // "abc", and ".jpg" stays ".jpg".
                                                oldPictureFile = new File(StoragePaths.getInstance(ctx).journalPicDir + "/" + (entry.imageFileName.lastIndexOf(".") > 0 ? entry.imageFileName.substring(0, entry.imageFileName.lastIndexOf(".") ) : entry.imageFileName));

                                                newPictureFile = new File(StoragePaths.getInstance(ctx).journalPicPath(entry.imageFileName));
                                                // The file is moved to the current journal picture
                                                // path. renameTo reports failure only through its
                                                // return value, which is ignored here, so the row is
                                                // written either way.
                                                oldPictureFile.renameTo( newPictureFile );
                                            }

                                            // Clears the values left over from the previous entry
                                            // before filling in this one.
                                            values.clear();
                                            values.put("ZIDSHARE", entry.idShare);
                                            values.put("ZIDLOCAL", entry.idLocal);
                                            values.put("ZPOIIDMTRIP", entry.poiId);
                                            values.put("ZPOIIDSHARE", entry.userPoiId);
                                            // Legacy entries carry no local POI id, so an empty
                                            // string is stored instead.
                                            values.put("ZPOIIDLOCAL", "");
                                            values.put("ZJOURNALIDSHARE", entry.journalIdShare);
                                            values.put("ZJOURNALIDLOCAL", entry.journalIdLocal);
                                            values.put("ZCREATEDAT", entry.createdAt);
                                            values.put("ZUPDATEDAT", entry.updatedAt);
                                            values.put("ZDATE", entry.date);
                                            values.put("ZTIME", entry.time);
                                            values.put("ZIMAGEFILENAME", entry.imageFileName);
                                            values.put("ZTEXT", entry.text);
                                            values.put("ZTYPE", entry.entryType);
                                            values.put("ZLATITUDE", entry.latitude);
                                            values.put("ZLONGITUDE", entry.longitude );
                                            values.put("ZISUPLOADED", entry.isUploaded ? 1 : 0 );
                                            values.put("ZISSYNC", entry.isSynced ? 1 : 0);

                                            // Same update-then-insert upsert as for journals,
                                            // keyed by the entry's zidlocal.
                                            if (db.update("ZJOURNALENTRY", values, "zidlocal=?", new String[]{entry.idLocal}) <= 0) {
                                                db.insert("ZJOURNALENTRY", null, values);
                                            }
                                        }catch(Exception ex){
                                            ExceptionReporter.logException( ex,false );
                                        }
                                    }
                                }
                            }
                        }catch(Exception ex){
                            // Any failure while opening or querying the legacy file is logged, and
                            // the remaining upgrade steps still run.
                            ExceptionReporter.logException( ex,false );
                        }finally{
                            // Always closes the current cursor and the legacy database, whether
                            // the migration succeeded or failed.
                            CommonUtils.closeCursor(c);
                            if( dbFacade  != null ) {
                                dbFacade.close();
                            }
                        }
                    }
                }

                if (oldVersion <= 99) {
                    // When ZJOURNAL was just created by the step for 98, this column already
                    // exists and the ALTER is logged and skipped.
                    runUpgradeSql(" ALTER TABLE ZJOURNAL ADD COLUMN ZREMOVED INTEGER DEFAULT 0 ", db);
                }

                if (oldVersion <= 100) {
                    runUpgradeSql(" ALTER TABLE ZJOURNAL ADD COLUMN ZISSYNC INTEGER DEFAULT 1 ", db);
                }

                if (oldVersion <= 101) {
                    runUpgradeSql(" ALTER TABLE ZJOURNAL ADD COLUMN ZFIRSTPICTUREURL VARCHAR ", db);
                    runUpgradeSql(" ALTER TABLE ZJOURNAL ADD COLUMN ZENTRIESCOUNT VARCHAR ", db);
                }

                if (oldVersion <= 102) {
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZDAYDESTINATION INTEGER ", db);
                    // ZDAYINTRIP is NOT NULL with a default of 0, while ZDAYDESTINATION is
                    // nullable.
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZDAYINTRIP INTEGER  not null DEFAULT 0  ", db);
                }

                if (oldVersion <= 103) {
                    // NOT NULL with the same 'traveler' default used in the rebuilt ZVOYAGE
                    // definition.
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZROLE VARCHAR not null default 'traveler' ", db);
                }

                if (oldVersion <= 104) {
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZDATA VARCHAR   ", db);
                }

                if( oldVersion <= 105 ){
                    // Order matters. Privacy NULL or 0 first becomes 2, and then 1 becomes 0. With
                    // the lines swapped, a 1 would turn into 0 and then into 2.
                    runUpgradeSql(" update zjournal set ZTRIPJOURNALPRIVACY=2 where ifnull(ZTRIPJOURNALPRIVACY,0)=0   ", db);
                    runUpgradeSql(" update zjournal set ZTRIPJOURNALPRIVACY=0 where ZTRIPJOURNALPRIVACY=1   ", db);
                }
                
                if( oldVersion <= 107 ){
                    // Same index as in the oldest step. IF NOT EXISTS makes this a no-op where it
                    // was already built.
                    runUpgradeSql( "CREATE INDEX IF NOT EXISTS  ZPOI_ZISACTIVE_ZHIDDEN_ZIDMTRIP_ZIDSHARE_ZIDLOCAL_INDEX ON ZPOI ( ZISACTIVE,ZHIDDEN,zidmtrip,zidshare,zidlocal);", db);
                }
                
                if( oldVersion <= 109 ){
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZHASVC INTEGER  not null DEFAULT 0   ", db);
                    // Adds the same NOT NULL default 0 flag to accommodations that the line above
                    // adds to destinations.
                    runUpgradeSql(" ALTER TABLE ZACCOMMODATION ADD COLUMN ZHASVC INTEGER  not null DEFAULT 0   ", db);
                }
                
                if( oldVersion <= 111 ){
                    runUpgradeSql(" ALTER TABLE ZACCOMMODATION ADD COLUMN ZCANCELLATION_CONDITIONS VARCHAR ", db);
                    runUpgradeSql(" ALTER TABLE ZACCOMMODATION ADD COLUMN ZBENEFITS VARCHAR ", db);
                }
                
                if( oldVersion <= 113 ){
                    // Composite index with ZISACTIVE first, followed by ZIDMTRIP.
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS  ZANCILLARY_ZIDMTRIP_ZISACTIVE_INDEX ON ZANCILLARY (ZISACTIVE,ZIDMTRIP); ", db);
                }
                
                if( oldVersion <= 114 ){
                    // ZBOUNDINGBOX is rebuilt empty. It is unique per (ZIDMTRIP, ZMODELTYPE,
                    // ZMODELID), and ZMODELTYPE and ZMODELID are NOT NULL.
                    runUpgradeSql(" drop table ZBOUNDINGBOX ", db);

                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZBOUNDINGBOX ( Z_PK INTEGER PRIMARY KEY  UNIQUE , ZIDMTRIP INTEGER  " +
                            ", ZMODELTYPE VARCHAR NOT NULL, ZMODELID INTEGER  NOT NULL , ZCENTERLATITUDE FLOAT, ZCENTERLONGITUDE FLOAT, ZMAXLATITUDE FLOAT, ZMAXLONGITUDE FLOAT, ZMAXZOOM FLOAT, ZMINLATITUDE FLOAT, ZMINLONGITUDE FLOAT, ZMINZOOM FLOAT, ZMAPPACKAGE VARCHAR" +
                            ",ZISTOPTEN INTEGER,  UNIQUE(ZIDMTRIP,ZMODELTYPE, ZMODELID) ON CONFLICT REPLACE)  ", db);

                    // Removes every 'main' download row, with no SKU filter.
                    runUpgradeSql(" delete from ZDATADOWNLOAD where     zfile = 'main' ", db);

                    // Scheduled notifications are keyed by ZIDMTRIP. ZISACTIVE defaults to 1 and
                    // ZISREGISTERED defaults to 0.
                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZSCHEDULENOTIFICATION (  ZIDMTRIP INTEGER PRIMARY KEY  UNIQUE , ZACTION VARCHAR " +
                            ", ZACTIONITEM VARCHAR , ZCREATEDAT TIMESTAMP , ZUPDATEDAT TIMESTAMP , ZISACTIVE INTEGER  not null default 1 , ZNAME VARCHAR," +
                            " ZMESSAGE VARCHAR, ZOBJECT VARCHAR, ZOBJECTSTATUS VARCHAR, ZSEGMENT VARCHAR, ZTRIGGER VARCHAR, ZWEBLINK VARCHAR, ZUNIT VARCHAR, ZSENDAT VARCHAR, ZSTARTDATE TIMESTAMP , ZENDDATE TIMESTAMP " +
                            ", ZISREGISTERED INTEGER not null default 0  , ZLOCATIONDATA VARCHAR , ZTYPE VARCHAR , ZSUSERID INTEGER , ZGUIDEID INTEGER , ZOFFSET FLOAT , ZTRIPOPTION VARCHAR " +
                            ")  ", db);

                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS ZSCHEDULENOTIFICATION_ZSUSERID_INDEX  ON  ZSCHEDULENOTIFICATION ( ZSUSERID);", db);

                    // Join table between scheduled notifications and voyages. Each pair is stored
                    // once, and a duplicate replaces the existing row.
                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZSCHEDULENOTIFICATIONRELATION "
                            + "(  ZSCHEDULENOTIFICATION INTEGER  , ZVOYAGEID INTEGER  , "
                            + " UNIQUE(ZSCHEDULENOTIFICATION, ZVOYAGEID) ON CONFLICT REPLACE  )  ", db);

                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS ZSCHEDULENOTIFICATIONRELATION_ZSCHEDULENOTIFICATION_ZVOYAGEID_INDEX  ON  ZSCHEDULENOTIFICATIONRELATION ( ZSCHEDULENOTIFICATION,ZVOYAGEID);", db);

                    // ZNOTIFICATION uses ZSKU as a text primary key. ZFIRED defaults to 0.
                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZNOTIFICATION "
                            + "(  ZSKU VARCHAR PRIMARY KEY  UNIQUE , ZMESSAGE VARCHAR , ZDATA VARCHAR"
                            + " , ZTYPE VARCHAR , ZSTARTDATEVALIDITY TIMESTAMP , ZENDDATEVALIDITY TIMESTAMP "
                            + ", ZUSERID INTEGER , ZISACTIVE INTEGER , ZFIRED INTEGER not null default 0 , ZVOYAGEID INTEGER )  ", db);

                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS ZNOTIFICATION_ZUSERID_ZVOYAGEID_INDEX  ON  ZNOTIFICATION ( ZUSERID,ZVOYAGEID); ", db);


                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZENDDATE_TZR TIMESTAMP ", db);
                    // Adds nullable columns. On a ZDESTINATIONS created by the full definition in
                    // the step for 73, both already exist and these ALTERs are logged.
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZRADIUS FLOAT ", db);


                    // Voyages get 0 in ZISSCHEDULED through the NOT NULL default.
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZISSCHEDULED  INTEGER not null default 0   ", db);
                }
                
                if( oldVersion <= 115 ){
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZACTIVITYID INTEGER ", db);
                }
                
                if( oldVersion <= 116 ){
                    runUpgradeSql(" ALTER TABLE ZGROUPINFO ADD COLUMN zpictureurl VARCHAR ", db);
                    // Copies zpicture_big into the new column. On a ZGROUPINFO rebuilt in the step
                    // for 73, which has no zpicture_big, the statement fails and is logged.
                    runUpgradeSql(" update ZGROUPINFO set zpictureurl=zpicture_big ", db);
                }
                
                if( oldVersion <= 117 ){
                    runUpgradeSql(" ALTER TABLE ZACCOMMODATION ADD COLUMN ZUTCOFFSET INTEGER ", db);
                }

                if( oldVersion <= 118 ){
                    // Each (ZPOIID, ZGUIDESKU) pair is stored once. Both columns default to -1.
                    runUpgradeSql(" CREATE TABLE IF NOT EXISTS ZEXCLUDEDPOI "
                            + "(  ZPOIID INTEGER NOT NULL DEFAULT -1 , ZGUIDESKU VARCHAR NOT NULL  DEFAULT -1 , "
                            + "UNIQUE( ZPOIID,ZGUIDESKU) ON CONFLICT REPLACE )  ", db);
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS  ZEXCLUDEDPOI_ZGUIDESKU_INDEX  ON ZEXCLUDEDPOI  ( ZGUIDESKU); ", db);
                }

                if( oldVersion <= 119 ){
                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZISORIGIN INTEGER  not null DEFAULT 0   ", db);
                }

                if( oldVersion <= 120 ){
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZIDENTIFIER VARCHAR ", db);
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZSMTOKEN VARCHAR ", db);
                }

                if( oldVersion <= 121 ){
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZBOOKINGSTATUS VARCHAR ", db);
                }

                if( oldVersion <= 122 ){
                    runUpgradeSql(" ALTER TABLE ZJOURNALENTRY ADD COLUMN ZISDOWNLOADED INTEGER NOT NULL DEFAULT 1 ", db);
                    runUpgradeSql(" ALTER TABLE ZJOURNALENTRY ADD COLUMN ZURL VARCHAR ", db);

                    // Every picture entry is marked not downloaded, and its ZUPDATEDAT is reset to
                    // 0.
                    runUpgradeSql(" update ZJOURNALENTRY  set ZISDOWNLOADED=0,ZUPDATEDAT=0  where  ifnull(ZTYPE,'') ='picture'", db);
                }

                if( oldVersion <= 123 ){
                    runUpgradeSql(" ALTER TABLE ZACCOMMODATION ADD COLUMN ZDATA VARCHAR ", db);
                }

                if( oldVersion <= 124 ){
                    // Adds a nullable section column to ZGUIDESCREENITEM.
                    runUpgradeSql(" ALTER TABLE ZGUIDESCREENITEM ADD COLUMN ZSECTION INTEGER ", db);

                    // In LIKE, _ matches any single character, so '%_airport' keeps SKUs with at
                    // least one character before "airport". For example, "cityairport" is kept,
                    // but a bare "airport" is deleted.
                    runUpgradeSql(" delete from ZDATADOWNLOAD  where  zfile = 'screen_item_conf' or (zfile='main' and zsku not like '%_airport')", db);
                    // One country-info row per (ZIDMTRIP, ZCITY, ZSOURCEID, ZLANGUAGEID), replaced
                    // on conflict. ZSOURCEID and ZDATA are NOT NULL.
                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZCOUNTRYINFO ( ZIDMTRIP INTEGER PRIMARY KEY" +
                                 ", ZCITY INTEGER " +
                                 " , ZLANGUAGEID INTEGER " +
                                 " , ZSOURCEID INTEGER NOT NULL" +
                                 " , ZDATA VARCHAR NOT NULL, " +
                                 " UNIQUE(ZIDMTRIP,ZCITY,ZSOURCEID, ZLANGUAGEID) ON CONFLICT REPLACE)  ", db);
                }

                if( oldVersion <= 125 ){
                    runUpgradeSql(" ALTER TABLE ZVISIT ADD COLUMN ZDATA VARCHAR ", db);
                }

                if( oldVersion <= 126 ){
                    // ZSAFETYSCORE uses a text primary key. The four trigonometric columns default
                    // to 0 and are never NULL.
                    runUpgradeSql( "CREATE TABLE  IF NOT EXISTS   ZSAFETYSCORE " +
                            "( ZIDMTRIP VARCHAR PRIMARY KEY NOT NULL UNIQUE , ZPROVINCE VARCHAR " +
                            ", ZREGION VARCHAR , ZDISTRICT VARCHAR , ZCITY VARCHAR , ZCOUNTRY VARCHAR " +
                            ", ZTYPE VARCHAR , ZCOUNTRYCODE VARCHAR , ZCOMPOSITESCORE INTEGER " +
                            ", ZLATITUDE FLOAT, ZLONGITUDE FLOAT" +
                            ", ZSINLAT FLOAT  not null DEFAULT 0, ZSINLON FLOAT  not null DEFAULT 0" +
                            ", ZCOSLAT FLOAT  not null DEFAULT 0, ZCOSLON FLOAT  not null DEFAULT 0)" , db);

                    // One score per (ZSAFETYSCORE, ZNAME), and a repeated pair replaces the
                    // earlier score.
                    runUpgradeSql( "CREATE TABLE  IF NOT EXISTS   ZSCORE (Z_PK INTEGER PRIMARY KEY AUTOINCREMENT " +
                            " NOT NULL , ZNAME VARCHAR NOT NULL , ZSAFETYSCORE VARCHAR NOT NULL " +
                            ", zscore INTEGER  NOT NULL , UNIQUE(ZSAFETYSCORE,ZNAME) ON CONFLICT REPLACE )" , db);

                    runUpgradeSql( " CREATE INDEX IF NOT EXISTS  ZSCORE_ZSAFETYSCORE_INDEX ON ZSCORE (ZSAFETYSCORE); " , db);

                    // Score filters keyed by ZIDMTRIP. ZISSELECTED and ZPOSITION default to 0.
                    runUpgradeSql( "CREATE TABLE  IF NOT EXISTS   ZSCOREFILTER " +
                            "(ZIDMTRIP INTEGER PRIMARY KEY NOT NULL " +
                            ", ZNAME VARCHAR NOT NULL " +
                            ", ZISSELECTED INTEGER  NOT NULL DEFAULT 0 " +
                            ", ZPOSITION INTEGER  NOT NULL DEFAULT 0 )" , db);

                    runUpgradeSql(" ALTER TABLE ZDESTINATIONS ADD COLUMN ZHASSAFETYSCORES  INTEGER not null default 0 ", db);
                    // Adds the same NOT NULL default 0 flag to voyages that the line above adds to
                    // destinations.
                    runUpgradeSql(" ALTER TABLE ZVOYAGE ADD COLUMN ZHASSAFETYSCORES  INTEGER not null default 0 ", db);
                }

                if( oldVersion <= 129 ){
                    runUpgradeSql(" ALTER TABLE ZJOURNALENTRY ADD COLUMN ZCREATORID INTEGER NOT NULL DEFAULT 0 ", db);
                    runUpgradeSql(" ALTER TABLE ZJOURNALENTRY ADD COLUMN ZCREATORNAME VARCHAR ", db);

                    // Adds a nullable video file name column to journal entries.
                    runUpgradeSql(" ALTER TABLE ZJOURNALENTRY ADD COLUMN ZVIDEOFILENAME VARCHAR ", db);

                    // Both ancillary tables are dropped and rebuilt empty with the same
                    // definitions used in the step for 73.
                    runUpgradeSql(" drop table ZANCILLARY ", db);
                    runUpgradeSql(" drop table ZGROUPANCILLARY ", db);
                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZANCILLARY ("
                            + "  ZIDMTRIP INTEGER NOT NULL default -1 , ZNAME VARCHAR , ZURL VARCHAR , ZISACTIVE INTEGER "
                            + " , ZURLISTEMPLATE INTEGER , ZSOURCETYPE INTEGER , ZSUBJECT INTEGER , ZAFFILIATE_ID VARCHAR , ZAFFILIATE_SUB_ID"
                            + " VARCHAR , ZCOLOR VARCHAR , ZPRODUCT_SKU VARCHAR , ZSYMBOL VARCHAR , ZISCUSTOM INTEGER NOT NULL default 0 ,"
                            + " ZTYPE VARCHAR , ZURLTRANSLATIONS VARCHAR , ZTRANSLATIONS VARCHAR , ZAFFILIATEFIELDLABEL VARCHAR, PRIMARY KEY (ZIDMTRIP,ZISCUSTOM) ON CONFLICT REPLACE  )  ", db);

                    runUpgradeSql( " CREATE INDEX IF NOT EXISTS  ZANCILLARY_ZIDMTRIP_ZISACTIVE_INDEX ON ZANCILLARY (ZISACTIVE,ZIDMTRIP); ", db);

                    runUpgradeSql(" CREATE TABLE IF NOT EXISTS ZGROUPANCILLARY ( ZGROUPID INTEGER NOT NULL  "
                            + ", ZANCILLARY  INTEGER NOT NULL , ZANCILLARYISCUSTOM INTEGER NOT NULL , ZAFFILIATEID VARCHAR , ZAFFILIATESUBID VARCHAR ) ", db);
                    runUpgradeSql(" CREATE INDEX IF NOT EXISTS ZGROUPANCILLARY_ZGROUPID_INDEX ON ZGROUPINFO (ZGROUPID); ", db);
                }

                if( oldVersion <= 136 ){
                    // Adds a nullable chain code column to ZACCOMMODATION.
                    runUpgradeSql(" ALTER TABLE ZACCOMMODATION ADD COLUMN ZCHAINCODE VARCHAR ", db);
                }

                if( oldVersion <= 137 ){
                    // When ZSAFETYSCORE was created in the step for 126, these columns already
                    // exist, and each ALTER is logged and skipped.
                    runUpgradeSql(" ALTER TABLE ZSAFETYSCORE ADD COLUMN ZSINLAT FLOAT not null default 0 ", db);
                    runUpgradeSql(" ALTER TABLE ZSAFETYSCORE ADD COLUMN ZSINLON FLOAT not null default 0 ", db);
                    runUpgradeSql(" ALTER TABLE ZSAFETYSCORE ADD COLUMN ZCOSLAT FLOAT not null default 0 ", db);
                    runUpgradeSql(" ALTER TABLE ZSAFETYSCORE ADD COLUMN ZCOSLON FLOAT not null default 0 ", db);
                }

                if( oldVersion <= 139 ){
                    // Keeps trip rows across a rebuild: copy them to ztrip_old, drop ztrip, create
                    // the new table, copy the rows back, then drop the copy.
                    runUpgradeSql(" create table ztrip_old as select * from ztrip; ", db);
                    runUpgradeSql(" drop table ztrip ", db);

                    // The new UNIQUE(ZIDSHARE, ZUSERID, ZGUIDE) ON CONFLICT REPLACE clause means
                    // old rows sharing that triple are merged while copying back, and only the
                    // last one inserted remains.
                    runUpgradeSql("CREATE TABLE IF NOT EXISTS ZTRIP ( Z_PK INTEGER "
                            + "PRIMARY KEY, ZCURRENTDAYNUMBER INTEGER, ZCURRENTPERIOD INTEGER, ZDURATION INTEGER, ZENDONAFTERNOON INTEGER, ZIDSHARE INTEGER, ZISACTIVE INTEGER, ZISMAIN INTEGER, ZISTEMPLATE INTEGER default 0, ZLOCKED INTEGER, ZSHAREINCLUDENOTES INTEGER, ZSHAREINCLUDEPICTURES INTEGER, ZSHOULDPUBLISH INTEGER, ZSHOULDSHARE INTEGER, ZSTARTONMORNING INTEGER, ZUSERID INTEGER, ZGUIDE INTEGER not null DEFAULT 0, ZCREATEDAT TIMESTAMP, ZENDDATE TIMESTAMP, ZSHAREDAT TIMESTAMP, ZSTARTDATE TIMESTAMP, ZUPDATEDAT TIMESTAMP, ZIDLOCAL VARCHAR, ZNAME VARCHAR, ZWEBPAGE VARCHAR, UNIQUE(ZIDSHARE,ZUSERID,ZGUIDE) ON CONFLICT REPLACE  )", db);

                    runUpgradeSql("CREATE INDEX IF NOT EXISTS  ZTRIP_ZIDSHARE_INDEX ON ZTRIP (ZIDSHARE);CREATE INDEX IF NOT EXISTS  ZTRIP_ZGUIDE_INDEX ON ZTRIP (ZGUIDE);CREATE INDEX IF NOT EXISTS  ZTRIP_ZUSERID_INDEX ON ZTRIP (ZUSERID);", db);

                    // INSERT ... SELECT * matches columns by position, so the old table must have
                    // the same number of columns in the same order as the new ZTRIP.
                    runUpgradeSql(" INSERT INTO ztrip SELECT * FROM ztrip_old; ", db);
                    // Removes the temporary copy once the rows have been copied back.
                    runUpgradeSql(" drop table ztrip_old ", db);
                }
            }

            // Runs each semicolon-separated statement on its own. Blank pieces, such as the one
            // after a trailing semicolon, are skipped. Each statement has its own try, so one
            // failing ALTER or DROP is logged without stopping the statements after it or the
            // later steps. A semicolon inside a quoted literal would also be treated as a split
            // point.
            private void runUpgradeSql(String sql, SQLiteDatabase db)
            {
                for (String stmt : sql.split(";")) {
                    if (TextUtils2.isBlank(stmt)) continue;
                    try {
                        db.execSQL(stmt);
                    } catch (Exception ex) {
                        ExceptionReporter.logException(ex, false);
                    }
                }
            }
        };
    }

    /**
     * Opens any named database at the caller's version with no schema work. A new file stays
     * empty, and an older file only has its stored version raised.
     */
    public AppDatabase(int version, Context context, String name) {
        dbHelper = new SQLiteOpenHelper(context.getApplicationContext(), name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Assembles select text from unescaped pieces, so table, joins, where and orderBy must already
     * be valid SQL. Joins, where and orderBy are left out when null. Blank fields are skipped. For
     * example, fields {"a","b",""} give "select a,b from t".
     */
    public static String buildSelectQuery(String table, String joins, String[] fields, String where, String orderBy, boolean isDistinct) {
        StringBuilder query = new StringBuilder();
        query.append("select ");
        // The distinct keyword goes right after select when requested, with extra spaces that
        // SQLite ignores.
        if (isDistinct) {
            query.append(" distinct ");
        }

        int len = fields.length;
        for (int i = 0; i < len; i++) {
            if (TextUtils2.isBlank(fields[i])) continue;
            query.append(fields[i]);
            // A comma is written only when the next field exists and is not blank, which avoids a
            // trailing comma before a blank last field.
            if (i != len - 1 && !TextUtils2.isBlank(fields[i + 1])) {
                query.append(",");
            }
        }

        query.append(" from ");
        query.append(table);
        if (joins != null) {
            query.append(" ");
            query.append(joins);
        }

        if (where != null) {
            query.append(" where ");
            query.append(where);
        }

        if (orderBy != null) {
            query.append(" ORDER BY ");
            query.append(orderBy);
        }

        return query.toString();
    }

    /**
     * Runs one SQL statement on the writable database, with bind arguments when args is given.
     * With a null args, the statement runs without bindings.
     */
    public final void execSql(String sql, String[] args) {

        if (args == null) {
            dbHelper.getWritableDatabase().execSQL(sql);
        } else {
            dbHelper.getWritableDatabase().execSQL(sql, args);
        }
    }

    /**
     * Returns -1 when there is nothing to set, which sets that case apart from an update that
     * matched 0 rows. The where clause is passed with no bind arguments, and a null where updates
     * every row in the table.
     */
    public final int update(String table, String where, ContentValues values) {
        if (values == null || values.size() == 0) {
            return -1;
        }

        return dbHelper.getWritableDatabase().update(table, values, where, null);
    }

    /**
     * SQLiteDatabase.replace deletes any row that conflicts on a unique key and then inserts. It
     * returns the new row id, or -1 if the write fails.
     */
    public final long replaceRow(String table, ContentValues values) {
        return dbHelper.getWritableDatabase().replace(table, null, values);
    }

    /**
     * Public data operations
     */
    public final boolean delete(String table, String where, String[] whereArgs) {

        // A null where deletes every row. The result is true only when at least one row was
        // removed.
        int rows = dbHelper.getWritableDatabase().delete(table, where, whereArgs);
        return rows > 0;
    }

}
