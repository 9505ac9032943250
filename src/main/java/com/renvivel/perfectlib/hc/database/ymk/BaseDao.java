/*
 * Wraps one table's reads and writes. A subclass passes its table name and column list to the
 * constructor, then supplies makeItem to turn a row into an item and toContentValues to turn an
 * item into a row. Every read goes through query, makeItems and makeItem, and every write goes
 * through toContentValues. The caller passes the database in, so it chooses between a readable and
 * a writable handle and whether the calls share a transaction, for example through
 * DBUtility.runInTransaction. Each cursor opened here is closed before its method returns.
 */
package com.renvivel.perfectlib.hc.database.ymk;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A table's reads and writes; the subclass turns a row into its item and back.
 */
public abstract class BaseDao {
    protected final String tag;
    protected final String table;
    /**
     * This is the projection for query. It must include every column that makeItem reads, or
     * getColumnIndexOrThrow fails.
     */
    protected final String[] columns;

    protected BaseDao(String tag, String table, String[] columns) {
        this.tag = tag;
        this.table = table;
        this.columns = columns;
    }

    /**
     * Called with the cursor already on a row. It must only read from that row and not move the
     * cursor.
     */
    protected abstract Object makeItem(Cursor cur);

    protected abstract ContentValues toContentValues(Object obj);

    /**
     * Throws IllegalArgumentException when the column is not in the cursor's projection.
     */
    protected static String getString(Cursor cur, String column) {
        return cur.getString(cur.getColumnIndexOrThrow(column));
    }

    protected static long getLong(Cursor cur, String column) {
        return cur.getLong(cur.getColumnIndexOrThrow(column));
    }

    /**
     * Every row of the cursor as an item, in order.
     */
    @SuppressWarnings("unchecked")
    protected final <T> List<T> makeItems(Cursor cursor) {
        // Sizes the list from the row count, so it does not need to grow.
        final List<T> items = new ArrayList<>(cursor.getCount());
        // Starts from the cursor's current position. A fresh cursor sits before the first row, but
        // a cursor already moved, for example by DBUtility.isValid, would skip its first row.
        while (cursor.moveToNext()) {
            // The cast is unchecked, so choosing the wrong T shows up as a ClassCastException at
            // the caller.
            items.add((T) makeItem(cursor));
        }
        return items;
    }

    protected final <T> List<T> query(SQLiteDatabase db, String where, String[] whereArgs) {
        Cursor cursor = null;
        try {
            // No ORDER BY is given, so rows come back in whatever order SQLite returns them.
            cursor = db.query(table, columns, where, whereArgs, null, null, null);
            return makeItems(cursor);
        } finally {
            // Runs even when makeItem throws, so the cursor is never left open.
            IO.closeNoThrow(cursor);
        }
    }

    public final <T> List<T> getAll(SQLiteDatabase db) {
        return query(db, null, null);
    }

    public final void insertOrReplace(SQLiteDatabase db, Object item) {
        // Under CONFLICT_REPLACE, a row that clashes on its key is deleted and the new row is
        // inserted in its place.
        db.insertWithOnConflict(table, null, toContentValues(item), SQLiteDatabase.CONFLICT_REPLACE);
    }

    public final void insertOrReplace(SQLiteDatabase db, Collection<?> items) {
        // Each item is a separate insert. A failure partway through keeps the earlier rows unless
        // the caller runs this inside a transaction.
        for (Object item : items) {
            insertOrReplace(db, item);
        }
    }

    public final void deleteAll(SQLiteDatabase db) {
        db.delete(table, null, null);
    }

    /**
     * The values of one text column, of the rows whose other column holds the value; with no
     * where column, of every row.
     */
    protected final List<String> getTextColumnByTextColumn(SQLiteDatabase db, String column, String whereColumn, String whereValue) {
        final List<String> values = new ArrayList<>();
        Cursor cursor = null;
        try {
            // The value is bound as an argument, but the column names are joined into the SQL
            // text, so they must be real column names.
            cursor = whereColumn == null
                    ? db.query(table, new String[]{column}, null, null, null, null, null)
                    : db.query(table, new String[]{column}, whereColumn + "=?", new String[]{whereValue}, null, null, null);
            while (cursor.moveToNext()) {
                // Reads index 0 because the projection holds just the one column.
                values.add(cursor.getString(0));
            }
            return values;
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    protected final void deleteByTextColumn(SQLiteDatabase db, String column, String value) {
        db.delete(table, column + "=?", new String[]{value});
    }
}
