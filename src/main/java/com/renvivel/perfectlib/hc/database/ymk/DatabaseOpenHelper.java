package com.renvivel.perfectlib.hc.database.ymk;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.YMKDatabase;

/**
 * Opens the SDK's database.
 */
public final class DatabaseOpenHelper {
    private DatabaseOpenHelper() {
    }

    public SQLiteDatabase getWritableDatabase() {
        return YMKDatabase.getWritableDatabase();
    }

    /**
     * The helpers of the SDK's databases; the live one is the one in use.
     */
    public enum Union {
        INSTANCE;

        private final DatabaseOpenHelper live = new DatabaseOpenHelper();

        public DatabaseOpenHelper getLiveDBHelper() {
            return live;
        }
    }
}
