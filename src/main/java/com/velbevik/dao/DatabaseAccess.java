/*
 * Wraps one DatabaseFacade and offers two routes to the data. Queries, replace-style inserts,
 * facade updates, deletes and raw SQL go through the facade. Plain inserts, row-count updates,
 * transactions, compiled statements and the single-row and ordered queries reach the writable
 * SQLiteDatabase directly, through the facade's AppDatabase and its inner helper. That inner
 * helper is shared state: once DatabaseFacade.close clears it, the direct route fails.
 * Transactions follow the usual order: beginTransaction, then setTransactionSuccessful, then
 * endTransaction, and an end without the success mark rolls back.
 */
package com.velbevik.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.velbevik.tools.ExceptionReporter;
import com.velbevik.tools.TextUtils2;

/**
 * Database access wrapper around {@link DatabaseFacade}: cursor column helpers,
 * inserts, updates, deletes, queries and transaction control. Most methods
 * report failures and return -1 or {@code null} instead of throwing.
 */
public class DatabaseAccess extends SqlFragments {

    /**
     * Built by the one-argument facade constructor, which reuses AppDatabase.instance, so every
     * DatabaseAccess made here shares one database.
     */
    protected DatabaseFacade helper;
    public Context context;

    public DatabaseAccess(Context context) {
        getClass().getName();
        // Only the application context is kept, so this object does not hold on to an activity.
        this.context = context.getApplicationContext();
        this.helper = new DatabaseFacade(context);
    }

    /**
     * Returns the named column as an integer, or {@code -1} when the column
     * is missing or NULL.
     */
    public static int getNullableInt(Cursor cursor, String fieldName) {
        // getColumnIndex gives -1 for an unknown column, so the index is checked before any read.
        int index = cursor.getColumnIndex(fieldName);

        if (index == -1) {
            return -1;
        }

        // A missing column, a NULL cell and a stored value of -1 all return -1, so callers cannot
        // tell them apart.
        if (cursor.isNull(index)) {
            return -1;
        }

        return cursor.getInt(index);
    }

    /**
     * Returns the named column as a string. No NULL handling.
     */
    public static String getString(Cursor cursor, String fieldName)
    {
        // A missing column gives index -1, and that index is passed straight to getString.
        return cursor.getString(cursor.getColumnIndex(fieldName));
    }

    /**
     * Returns the named column as an integer, or {@code -1} when the column
     * is missing. A NULL cell is read as is.
     */
    public static int getIntColumn(Cursor cursor, String fieldName) {
        int index = cursor.getColumnIndex(fieldName);

        if (index == -1) {
            return -1;
        }

        return cursor.getInt(index);
    }

    public final void execSql(String sql) {
        // A null argument array means the SQL has nothing to bind, and failures are logged rather
        // than thrown.
        execSqlWithArgs(sql, null);
    }


    public final Cursor rawQuery(String sql, String[] selectionArgs)
    {
        try
        {
            // rawQuery already reports its own failures and returns null for them.
            return this.helper.rawQuery(sql, selectionArgs);
        }
        catch (Exception e)
        {
            ExceptionReporter.logException(e, false);
        }
        // Callers must check for null, since it is returned both here and for failures the facade
        // reports itself.
        return null;
    }

    public final long insertRecord(String table, ContentValues values)
    {
        try
        {
            // If DatabaseFacade.close has cleared the inner helper, the resulting exception is
            // caught below and -1 is returned.
            AppDatabase appDb = this.helper.dbHelper;
            // Plain insert with no conflict handling, unlike insertOrReplace. SQLiteDatabase.insert
            // returns -1 on error.
            return appDb.dbHelper.getWritableDatabase().insert(table, null, values);
        }
        catch (Throwable e)
        {
            ExceptionReporter.logException(e, false);
        }
        return -1;
    }


    public final int updateRows(String table, String whereClause, ContentValues values, String[] whereArgs)
    {
        try
        {
            AppDatabase appDb = this.helper.dbHelper;
            // Empty values return -1 without touching the database; null values throw, are caught,
            // and also end at -1.
            if (values.size() == 0) {
                return -1;
            }
            // Returns the number of affected rows, so 0 means no match while -1 means empty values
            // or an error.
            return appDb.dbHelper.getWritableDatabase().update(table, values, whereClause, whereArgs);
        }
        catch (Throwable e)
        {
            ExceptionReporter.logException(e, false);
        }
        return -1;
    }

    public final void execSqlWithArgs(String sql, String[] args)
    {
        try
        {
            // execSqlNow lets its exceptions through; only Exception is caught here, so an Error
            // still propagates.
            execSqlNow(sql, args);
            return;
        }
        catch (Exception e)
        {
            ExceptionReporter.logException(e, false);
        }
    }

    public final void execSqlNow(String sql, String[] args)
    {
        this.helper.execute(sql, args);
    }

    public final void beginTransaction()
    {
        DatabaseFacade facade = this.helper;
        // Each missing link returns quietly, so no transaction starts and the caller is not told.
        if (facade == null) {
            return;
        }
        if (facade.dbHelper == null) {
            return;
        }
        AppDatabase appDb = facade.dbHelper;
        if (appDb.dbHelper != null)
        {
            appDb.dbHelper.getWritableDatabase().beginTransaction();
        }
    }

    public final void endTransaction()
    {
        DatabaseFacade facade = this.helper;
        if (facade == null) {
            return;
        }
        if (facade.dbHelper == null) {
            return;
        }
        AppDatabase appDb = facade.dbHelper;
        if (appDb.dbHelper == null) {
            return;
        }
        SQLiteDatabase db = appDb.dbHelper.getWritableDatabase();
        // Ending only an open transaction makes a call with none open do nothing.
        if (db.inTransaction()) {
            db.endTransaction();
        }
    }

    public final void setTransactionSuccessful()
    {
        DatabaseFacade facade = this.helper;
        if (facade == null) {
            return;
        }
        if (facade.dbHelper == null) {
            return;
        }
        AppDatabase appDb = facade.dbHelper;
        if (appDb.dbHelper == null) {
            return;
        }
        SQLiteDatabase db = appDb.dbHelper.getWritableDatabase();
        // Without this mark, endTransaction rolls the work back.
        if (db.inTransaction()) {
            db.setTransactionSuccessful();
        }
    }

    public final SQLiteStatement compileStatement(String sql)
    {
        AppDatabase appDb = this.helper.dbHelper;
        // Returns null once the inner helper is closed, so callers must check before binding.
        if (appDb.dbHelper != null) {
            return appDb.dbHelper.getWritableDatabase().compileStatement(sql);
        }
        return null;
    }

    public final long insertOrReplace(String table, ContentValues values)
    {
        try
        {
            // Goes through the facade's replaceRow path, so an existing row can be replaced rather
            // than rejected.
            return this.helper.insert(table, values);
        }
        catch (Throwable e)
        {
            ExceptionReporter.logException(e, false);
        }
        return -1;
    }

    public final int update(String table, String whereClause, ContentValues values)
    {
        try
        {
            // Null or empty values skip the facade and return -1.
            if (values != null)
            {
                int i = values.size();
                if (i != 0) {
                    return this.helper.update(table, whereClause, values);
                }
            }
        }
        catch (Throwable e)
        {
            ExceptionReporter.logException(e, false);
        }
        return -1;
    }

    public final boolean delete(String table, String whereClause)
    {
        // There is no catch here, so exceptions from the facade reach the caller.
        return this.helper.delete(table, whereClause, (String[])null);
    }

    /**
     * Same path as insertOrReplace, but exceptions reach the caller.
     */
    public final long insertChecked(String table, ContentValues values) throws Throwable
    {
        return this.helper.insert(table, values);
    }

    public final boolean deleteWhere(String table, String whereClause, String[] args)
    {
        return this.helper.delete(table, whereClause, args);
    }

    /**
     * Makes the same call as deleteWhere.
     */
    public final boolean deleteRows(String table, String whereClause, String[] whereArgs) {
        return this.helper.delete(table, whereClause, whereArgs);
    }

    public final Cursor queryWithOrder(String table, String groupBy, String[] columns, String selection, String[] selectionArgs, String orderBy)
    {
        try
        {
            // A blank orderBy such as "  " is passed as null, so no ORDER BY is built.
            if (TextUtils2.isBlank(orderBy)) {
                return this.helper.query(table, groupBy, columns, selection, selectionArgs, null);
            }
            return this.helper.query(table, groupBy, columns, selection, selectionArgs, orderBy);
        }
        catch (Throwable e)
        {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    /** Runs a distinct query limited to one row and moves the cursor to it. */
    public final Cursor queryFirst(String table, String[] columns, String selection, String[] selectionArgs)
    {
        AppDatabase appDb = this.helper.dbHelper;
        // Distinct with a limit of "1", and no try block, so errors reach the caller.
        Cursor cursor = appDb.dbHelper.getWritableDatabase().query(true, table, columns, selection, selectionArgs, null, null, null, "1");
        if (cursor != null)
        {
            // On an empty result the cursor stays before the first row, so callers should check
            // its count.
            cursor.moveToFirst();
            return cursor;
        }
        return cursor;
    }

    public final Cursor queryDistinct(String table, String groupBy, String[] columns, String selection, String[] selectionArgs, String orderBy, boolean distinct)
    {
        try
        {
            DatabaseFacade facade = this.helper;
            // queryDetailed does not check for a blank orderBy itself, so this is the only
            // normalisation on this path.
            if (TextUtils2.isBlank(orderBy)) {
                return facade.queryDetailed(table, groupBy, columns, selection, selectionArgs, null, distinct);
            }
            return facade.queryDetailed(table, groupBy, columns, selection, selectionArgs, orderBy, distinct);
        }
        catch (Throwable e)
        {
            ExceptionReporter.logException(e, false);
        }
        return null;
    }

    public final Cursor queryWithGroup(String table, String[] columns, String selection, String[] selectionArgs, String orderBy)
    {
        AppDatabase appDb = this.helper.dbHelper;
        // Passes null for groupBy and having, and uses orderBy as given; errors are not caught.
        return appDb.dbHelper.getWritableDatabase().query(table, columns, selection, selectionArgs, null, null, orderBy);
    }

}
