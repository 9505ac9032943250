package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.DBUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Static helpers for the "PaletteShapeInfo" table, which links a palette_guid to shape_guid rows.
 */
public final class PaletteShapeInfoDao
{
	/**
	 * Tag for logging.
	 */
	private static final String TAG = "PaletteShapeInfoDao";

	/**
	 * Add the {@link PaletteShape} if it does not already exist.
	 *
	 * @param db         The database
	 * @param mappingUid The PaletteShape
	 * @return The given object.
	 */
	public static PaletteShape insert(SQLiteDatabase db, PaletteShape mappingUid)
	{
		final ContentValues values = mappingUid.toContentValues();
		try
		{
			final String table = YMKDatabase.getMutableTableName(db, "PaletteShapeInfo");
			// CONFLICT_IGNORE skips a row that would break a uniqueness constraint and returns -1
			// instead of throwing. The given object is returned either way.
			long result = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			if (result < 0)
			{
				Log.w(TAG, "insert: row already exists (ignored).");
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "insert", t);
			throw Unchecked.of(t);
		}
		return mappingUid;
	}

	/**
	 * Get the shape ids which related to the {@code paletteId}
	 *
	 * @param paletteId The palette id
	 * @return The shape ids
	 */
	public static List<String> getShapeIdsByPaletteId(SQLiteDatabase db, String paletteId)
	{
		Cursor cursor = null;
		try
		{
			final String[] columns = {"shape_guid"};
			final String selection = "palette_guid=?";
			final String[] selectionArgs = {paletteId};
			// Ordering by _id returns shapes in the order their rows were inserted.
			final String orderBy = "_id ASC";
			cursor = db.query(YMKDatabase.getMutableTableName(db, "PaletteShapeInfo"),
					columns, selection, selectionArgs, null, null, orderBy);

			// No rows or a query error both yield an empty list.
			if (!DBUtility.isValid(cursor))
			{
				return Collections.emptyList();
			}

			final int colShapeUid = cursor.getColumnIndex("shape_guid");
			final List<String> result = new ArrayList<>();
			do
			{
				result.add(cursor.getString(colShapeUid));
			} while (cursor.moveToNext());
			return result;
		}
		catch (Throwable t)
		{
			Log.e(TAG, "getShapesByPaletteId", t);
		}
		finally
		{
			IO.closeNoThrow(cursor);
		}
		return Collections.emptyList();
	}

	/**
	 * Delete a list of PaletteShape by palette ids
	 *
	 * @param paletteIds The palette ids whose shapes are to be deleted.
	 */
	static boolean deleteByPaletteIds(SQLiteDatabase db, List<String> paletteIds)
	{
		try
		{
			final String table = YMKDatabase.getMutableTableName(db, "PaletteShapeInfo");
			final String sql = "DELETE FROM " + table +
					" WHERE palette_guid IN (" + DBUtility.joinIdsWithQuote(paletteIds) + ")";
			db.execSQL(DBUtility.getSqlCommand(sql));
			return true;
		}
		catch (Throwable t)
		{
			Log.e(TAG, "deleteByPaletteIds", t);
		}
		return false;
	}
}
