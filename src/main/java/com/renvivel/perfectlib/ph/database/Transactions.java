package com.renvivel.perfectlib.ph.database;

import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.hc.database.DBUtility;

public final class Transactions {
    private Transactions() {
    }

    /**
     * Runs the task in one transaction: all of its writes, or none if it throws.
     */
    public static void run(SQLiteDatabase db, Runnable task) {
        DBUtility.runInTransaction(db, task);
    }
}
