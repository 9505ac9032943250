/*
 * Writes, reads and deletes downloaded makeups in the "MakeupInfo" table through static methods.
 * Each row links a guid to its mapped look guid, look type, last-modified time, descriptor value
 * and process info. Writes and deletes resolve the table through YMKDatabase.getMutableTableName,
 * while reads query "MakeupInfo" by that name directly. Deleting a makeup also removes its rows
 * from "EffectInfo".
 */
package com.renvivel.perfectlib.ph.database.ymk.makeup;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.perfectlib.hc.YMKDatabase;

/**
 * The "MakeupInfo" table: the downloaded makeups (looks), with their type and metadata.
 */
public final class MakeupDao {
    private MakeupDao() {
    }

    /**
     * The descriptor is stored as its raw value string. With CONFLICT_REPLACE, a row that clashes
     * on a unique key replaces the old one rather than failing.
     */
    public static void insert(SQLiteDatabase db, MakeupMetadata metadata, String lookType) {
        final ContentValues values = new ContentValues();
        values.put("GUID", metadata.getGuid());
        values.put("MappedLookGUID", metadata.getMappedLookGuid());
        values.put("LookType", lookType);
        values.put("LastModified", metadata.getLastModified());
        values.put("Descriptor", metadata.getDescriptor().value);
        values.put("ProcessInfo", metadata.getProcessInfo());
        db.insertWithOnConflict(YMKDatabase.getMutableTableName(db, "MakeupInfo"), null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The makeup's metadata, or null when it is not stored.
     */
    public static MakeupMetadata getMetadata(SQLiteDatabase db, String guid) {
        Cursor cursor = null;
        try {
            // The column order here fixes the indexes 0 to 4 used below, and they must stay in
            // step with the MakeupMetadata constructor's arguments.
            cursor = db.query("MakeupInfo", new String[]{"GUID", "MappedLookGUID", "LastModified", "Descriptor", "ProcessInfo"}, "GUID=?",
                    new String[]{guid}, null, null, null);
            // Only the first matching row is used. When there is none, the result is null, so
            // callers must check for it.
            return cursor.moveToFirst()
                    ? new MakeupMetadata(cursor.getString(0), cursor.getString(1), cursor.getLong(2), cursor.getString(3), cursor.getString(4))
                    : null;
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    /**
     * Gives the same result as getMetadata.
     */
    public static MakeupMetadata queryMetadata(SQLiteDatabase db, String guid) {
        return getMetadata(db, guid);
    }

    /**
     * Deletes the makeup and its effects.
     */
    public static void delete(SQLiteDatabase db, String guid) {
        // The two deletes are not wrapped in a transaction here, so if the second fails the makeup
        // row is already gone. A caller that needs both or neither must open a transaction.
        // Effects are matched on LookGUID equal to the makeup's guid.
        db.delete(YMKDatabase.getMutableTableName(db, "MakeupInfo"), "GUID=?", new String[]{guid});
        db.delete(YMKDatabase.getMutableTableName(db, "EffectInfo"), "LookGUID=?", new String[]{guid});
    }
}
