/*
 * Reads rows of the ConditionalInfo table into ConditionalInfoItem objects and turns items back
 * into column values, all through the shared INSTANCE built on BaseDao. getByGuids turns the id
 * list into an IN clause and passes it to queryByWhere. queryByWhere runs the query and hands the
 * cursor to BaseDao's makeItems, which builds each row with makeItem. toContentValues is the
 * inverse of makeItem and writes the same two columns.
 */
package com.renvivel.perfectlib.rh.database.ymk.conditionalinfo;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.hc.database.ymk.BaseDao;

import java.util.List;

public final class ConditionalInfoDao extends BaseDao {
    public static final ConditionalInfoDao INSTANCE = new ConditionalInfoDao();

    private ConditionalInfoDao() {
        super(ConditionalInfoDao.class.getSimpleName(), "ConditionalInfo", Contract.ConditionalInfo.ALL_COLUMNS);
    }

    /**
     * Any Throwable from the query or from row mapping is logged and rethrown unchecked. The
     * finally block closes the cursor on success and on failure.
     */
    private List<ConditionalInfoItem> queryByWhere(SQLiteDatabase db, String where) {
        Cursor cursor = null;
        try {
            cursor = db.query(
                    "ConditionalInfo",
                    Contract.ConditionalInfo.ALL_COLUMNS,
                    where,
                    null, null, null, null, null);
            return makeItems(cursor);
        } catch (Throwable e) {
            Log.e("ConditionalInfoDao", "getByGuids", e);
            throw Unchecked.of(e);
        } finally {
            IO.closeNoThrow(cursor);
        }
    }

    public final List<ConditionalInfoItem> getByGuids(final SQLiteDatabase db, final List<String> ids) {
        String idsString = DBUtility.joinIdsWithQuote(ids);
        // The ids joined by DBUtility.joinIdsWithQuote go inside the parentheses. A list of three
        // GUIDs therefore gives one query with a three-entry IN list.
        String where = "GUID" + " IN (" + idsString + ")";
        return queryByWhere(db, where);
    }

    @Override
    protected final Object makeItem(Cursor cur) {
        String guid = getString(cur, "GUID");
        String info = getString(cur, "Info");
        return ConditionalInfoItem.builder()
                .setGuid(guid)
                .setInfo(info)
                .build();
    }

    @Override
    protected final ContentValues toContentValues(Object obj) {
        ConditionalInfoItem item = (ConditionalInfoItem) obj;
        ContentValues contentValues = new ContentValues();
        contentValues.put("GUID", item.guid);
        contentValues.put("Info", item.info);
        return contentValues;
    }
}
