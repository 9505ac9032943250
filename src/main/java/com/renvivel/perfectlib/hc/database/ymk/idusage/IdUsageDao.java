package com.renvivel.perfectlib.hc.database.ymk.idusage;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.perfectlib.ph.database.ymk.look.LookTable;

/**
 * What downloaded content is used for, and when it was last used (the "IdUsage" table).
 */
public final class IdUsageDao {
    private IdUsageDao() {
    }

    /**
     * Records when the content was last used.
     */
    public static void updateTimestamp(SQLiteDatabase db, String id, long time) {
        final ContentValues values = new ContentValues();
        values.put("Id", id);
        values.put("LastUsed", time);
        if (db.update("IdUsage", values, "Id=?", new String[]{id}) == 0) {
            db.insert("IdUsage", null, values);
        }
    }

    public enum Type {
        NAIL_LOOK(LookTable.LookType.NAIL),
        JEWELRY_LOOK(LookTable.LookType.JEWELRY);

        public final LookTable.LookType lookType;

        Type(LookTable.LookType lookType) {
            this.lookType = lookType;
        }
    }
}
