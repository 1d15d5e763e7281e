/*
 * Static helpers that read a named column from an Android Cursor as a typed value, plus a helper
 * that builds SQL text. readString, readText, readLongValue and readInt go through
 * DatabaseAccess.getString and convert the text with TextUtils2. readFloat, readDouble and
 * readLong ask the cursor directly by column index. OperationHours extends the class to call these
 * helpers without a prefix.
 */
package com.velbevik.poi;

import android.database.Cursor;
import android.util.SparseArray;

import com.velbevik.dao.DatabaseAccess;
import com.velbevik.expense.Expense;
import com.velbevik.tools.TextUtils2;

public abstract class CursorReader {
    public static String readString(Cursor cursor, String str) {
        return TextUtils2.emptyIfNull(DatabaseAccess.getString(cursor, str));
    }

    public static long readLongValue(Cursor cursor, String name) {
        return TextUtils2.toLong(DatabaseAccess.getString(cursor, name));
    }

    public static int readInt(Cursor cursor, String name) {
        return TextUtils2.toInt(DatabaseAccess.getString(cursor, name), 0);
    }

    public static String readText(Cursor cursor, String name) {
        return TextUtils2.emptyIfNull(DatabaseAccess.getString(cursor, name));
    }

    /**
     * Joins the id of each value, in SparseArray key order, with commas and no spaces. For
     * example, ids 4 and 9 give "4,9", and an empty array gives an empty string.
     */
    public static String joinNames(SparseArray<Expense> expenses) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < expenses.size(); i++) {
            sb.append(expenses.valueAt(i).id);
            if (i < expenses.size() - 1) {
                sb.append(",");
            }
        }
        return sb.toString();
    }

    /**
     * Wraps a SQL expression so that NULL or '' yields a single space, inserting the expression
     * text twice. For example, zname gives case when ifnull(zname,'')=='' then ' ' else zname end.
     */
    public static String caseBlankToSpace(String str) {
        return String.format("case when ifnull(%s,'')=='' then ' ' else %s end", str, str);
    }

    /**
     * The column must be in the cursor's result set, since getColumnIndex gives -1 for an unknown
     * name.
     */
    public static float readFloat(Cursor cursor, String colname) {
        return cursor.getFloat(cursor.getColumnIndex(colname));
    }

    public static double readDouble(Cursor cursor, String colname) {
        return cursor.getDouble(cursor.getColumnIndex(colname));
    }

    /**
     * True only when the int value is exactly 1, so 0, 2 or -1 all read as false.
     */
    public static boolean readBoolean(Cursor cursor, String namem) {
        return DatabaseAccess.getIntColumn(cursor, namem) == 1;
    }

    public static long readLong(Cursor cursor, String name) {
        return cursor.getLong(cursor.getColumnIndex(name));
    }
}
