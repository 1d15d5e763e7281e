package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

/**
 * Thin wrapper around {@link AppDatabase} for raw queries, built select
 * queries, SQL execution, writes and closing the database.
 */
public final class DatabaseFacade {

    final AppDatabase dbHelper;

    /**
     * Uses the shared {@link AppDatabase} instance, creating it on first use.
     */
    public DatabaseFacade(Context context) {
        // The first caller's context creates the shared instance; later contexts are not used for
        // it.
        if (AppDatabase.instance == null) {
            AppDatabase.instance = new AppDatabase(context);
        }
        this.dbHelper = AppDatabase.instance;
    }

    /**
     * Uses a new {@link AppDatabase} for the given database name and version.
     */
    public DatabaseFacade(Context paramContext, String paramString, int paramInt) {
        // Not stored in AppDatabase.instance, so each call gets its own AppDatabase.
        this.dbHelper = new AppDatabase(paramInt, paramContext, paramString);
    }


    /** Runs a raw query; reports failures and returns {@code null}. */
    public final Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            AppDatabase b = dbHelper;
            // Uses the writable database even for reads.
            return b.dbHelper.getWritableDatabase().rawQuery(sql, selectionArgs);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }



    /**
     * Builds a non-distinct select query and runs it; a blank orderBy is treated as none.
     */
    public final Cursor query(String table,String groupBy,String[] columns, String selection, String[] selectionArgs, String orderBy) {
        try {
            // A blank orderBy becomes null, and distinct is always false on this path.
            String c = AppDatabase.buildSelectQuery(table, groupBy, columns, selection, (TextUtils2.isBlank(orderBy)) ? null : orderBy,  false);

            AppDatabase b = dbHelper;
            return b.dbHelper.getWritableDatabase().rawQuery(c, selectionArgs);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /** Executes raw SQL with optional binding arguments. See {@link AppDatabase#execSql(String, String[])}. */
    public final void execute(String sql, String[] selectionArgs) {
        this.dbHelper.execSql(sql, selectionArgs);
    }


    /**
     * Builds a select query, optionally distinct, and runs it.
     */
    public final Cursor queryDetailed(String table,String groupBy,String[] columns, String selection, String[] selectionArgs, String orderBy, boolean distinct) {
        try {
            // Unlike query, orderBy is passed exactly as given, blank or not.
            String c = AppDatabase.buildSelectQuery(table, groupBy, columns, selection, orderBy, distinct);

            AppDatabase b = dbHelper;

            return b.dbHelper.getWritableDatabase().rawQuery(c, selectionArgs);
        } catch (Throwable e) {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    public final int update(String table, String whereClause, ContentValues values) throws Throwable {
        return dbHelper.update(table, whereClause, values);
    }

    public final long insert(String table, ContentValues values) throws Throwable {
        return dbHelper.replaceRow(table, values);
    }

    public final boolean delete(String table, String whereClause, String[] whereArgs) {
        return dbHelper.delete(table, whereClause, whereArgs);
    }


    /**
     * Closes the database and its helper, then releases SQLite memory.
     */
    public final void close() {
        AppDatabase sqLiteOpenHelper = dbHelper;
        // A facade without an AppDatabase has nothing to close.
        if (sqLiteOpenHelper == null) return;

        try {
            if (sqLiteOpenHelper.dbHelper != null)
            {
                SQLiteDatabase sqLiteDatabase = sqLiteOpenHelper.dbHelper.getWritableDatabase();
                if (sqLiteDatabase != null) {
                    try {
                        // Wrapped on its own, so a failure here still lets the helper close below.
                        sqLiteDatabase.close();
                    } catch (Exception exception) {
                        ExceptionReporter.logException(exception, false);
                    }
                }

                sqLiteOpenHelper.dbHelper.close();
                // Cleared so that the null checks in DatabaseAccess skip later transaction calls.
                // This affects every facade sharing this AppDatabase.
                sqLiteOpenHelper.dbHelper = null;
                if (AppDatabase.instance == sqLiteOpenHelper) {
                    AppDatabase.instance = null;
                }
                // Frees SQLite caches once the connection is closed.
                SQLiteDatabase.releaseMemory();
            }

        } catch (Exception e) {
            ExceptionReporter.logException(e, false);
        }
    }




}
