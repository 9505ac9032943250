package com.renvivel.perfectlib.ph.database.ymk.makeup;

import android.database.sqlite.SQLiteDatabase;

/**
 * The metadata of the downloaded makeups, as {@link MakeupDao} keeps it.
 */
public final class MakeupMetadataDao {
    private MakeupMetadataDao() {
    }

    public static MakeupMetadata query(SQLiteDatabase db, String guid) {
        return MakeupDao.getMetadata(db, guid);
    }

    public static void delete(SQLiteDatabase db, String guid) {
        MakeupDao.delete(db, guid);
    }
}
