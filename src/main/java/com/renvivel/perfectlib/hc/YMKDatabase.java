package com.renvivel.perfectlib.hc;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.renvivel.common.PfCommons;
import com.renvivel.perfectlib.hc.database.Contract;

/**
 * The SDK's database of products, SKUs and their downloads, opened on first use.
 */
public final class YMKDatabase {
    private static final int VERSION = 1;
    private static SQLiteOpenHelper helper;

    private YMKDatabase() {
    }

    private static synchronized SQLiteOpenHelper helper() {
        if (helper == null) {
            helper = new SQLiteOpenHelper(PfCommons.getApplicationContext(), "ymk.db", null, VERSION) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (String statement : Contract.CREATE_TABLES) {
                        db.execSQL(statement);
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return helper;
    }

    public static SQLiteDatabase getReadableDatabase() {
        return helper().getReadableDatabase();
    }

    public static SQLiteDatabase getWritableDatabase() {
        return helper().getWritableDatabase();
    }

    /**
     * The table that writes go to. The database keeps one copy of each table, so it is the table
     * itself.
     */
    public static String getMutableTableName(SQLiteDatabase db, String table) {
        return table;
    }
}
