/*
 * Binds values to the 1-based parameters of a prepared statement and runs it, so entities can
 * write rows without handling SQLite types. bindNull takes no position; the SQLite implementation
 * applies it to a fixed one.
 */
package com.velbevik.dao.sqlite;

public interface ParamBinder {
    void bindInt(int x, int v) throws Exception;

    void bindDouble(int x, double v) throws Exception;

    void bindString(int x, String v) throws Exception;

    void execute() throws Exception;

    void bindLong(int x, long v) throws Exception;

    void bindNull() throws Exception;
}
