package com.renvivel.perfectlib.hc.database;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class DBUtility {
    private DBUtility() {
    }

    /**
     * The ids as SQL string literals joined by commas, for an IN list: ["a", "b'c"] gives
     * 'a','b''c'.
     */
    public static String joinIdsWithQuote(Collection<String> ids) {
        final List<String> quoted = new ArrayList<>(ids.size());
        for (String id : ids) {
            quoted.add(DatabaseUtils.sqlEscapeString(id));
        }
        return String.join(",", quoted);
    }

    /**
     * The statement as it is run; the SDK's SQL needs no rewriting.
     */
    public static String getSqlCommand(String sql) {
        return sql;
    }

    /**
     * Whether the cursor has a row, moving it to the first one.
     */
    public static boolean isValid(Cursor cursor) {
        return cursor != null && cursor.moveToFirst();
    }

    /**
     * Runs the task in one transaction: all of its writes, or none if it throws.
     */
    public static void runInTransaction(SQLiteDatabase db, Runnable task) {
        db.beginTransaction();
        try {
            task.run();
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
