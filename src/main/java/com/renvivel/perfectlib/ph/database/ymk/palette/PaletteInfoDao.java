package com.renvivel.perfectlib.ph.database.ymk.palette;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.MoreCollections;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.camera.YMKPrimitiveData;
import com.renvivel.perfectlib.ph.database.ymk.color.ColorDao;
import com.renvivel.perfectlib.ph.database.ymk.pattern.Pattern;
import com.renvivel.perfectlib.ph.database.ymk.pattern.PatternDao;
import com.renvivel.perfectlib.ph.template.Palette;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Functions that manipulate the "PaletteInfo" SQL table.
 */
public final class PaletteInfoDao
{
	/**
	 * Tag for logging
	 */
	private static final String TAG = "PaletteInfoDao";

	/**
	 * Insert a palette into database.
	 *
	 * @param db       The database.
	 * @param palette  The palette info to be inserted.
	 * @param patterns The list of patterns in a palette.
	 * @return The inserted palette info. null if insert failed.
	 */
	public static Palette insert(SQLiteDatabase db, Palette palette, List<Pattern> patterns)
	{
		// Passing true matches the GUID regardless of Ext4, so hidden palettes are replaced as
		// well.
		final boolean paletteIsExisting = checkExists(db, palette.getId(), true);
		if (paletteIsExisting)
		{
			// deletePL is true here, so visible patterns are kept by this delete. Pattern
			// replacement is handled below, after the new row is inserted.
			deleteByIds(db, Collections.singletonList(palette.getId()), true);
		}

		final ContentValues values = palette.toContentValues();

		try
		{
			Log.v(TAG, "db.insert to PaletteInfo: " + values);

			//noinspection WrongConstant
			final long id = db.insert(YMKDatabase.getMutableTableName(db, "PaletteInfo"), null, values);

			if (id < 0)
			{
				Log.w(TAG, "db.insert failed. id: " + id);
				return null;
			}

			// drop all patterns of the palette if its source is sku
			if (YMKPrimitiveData.SourceType.SKU.name().equals(palette.getSource()) && !MoreCollections.isEmpty(patterns))
			{
				PatternDao.deleteByPaletteIds(db, Collections.singletonList(palette.getId()));
			}

			// patterns is iterated without a null check.
			for (Pattern pattern : patterns)
			{
				PatternDao.insert(db, pattern);
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "db.insert exception: " + t.getMessage());
			// By this point the palette row, and some patterns, may already be written; nothing
			// here undoes them.
			throw Unchecked.of(t);
		}

		return palette;
	}

	/**
	 * Delete a list of palettes by ids.
	 *
	 * @param ids      The list of ids to be deleted.
	 * @param deletePL If this is false, {@link PatternDao#deleteVisibleByPaletteIds} is also called for the ids.
	 */
	private static boolean deleteByIds(SQLiteDatabase db, List<String> ids, boolean deletePL)
	{
		try
		{
			// The color set ids come from the palette rows, so they must be read before those rows
			// are deleted below.
			final List<String> colorSetIds = getColorSetIds(db, ids);
			final String table = YMKDatabase.getMutableTableName(db, "PaletteInfo");
			String sql = "DELETE FROM " + table +
					" WHERE GUID IN (" + DBUtility.joinIdsWithQuote(ids) + ")";
			db.execSQL(DBUtility.getSqlCommand(sql));
			EffectDao.deleteByPaletteIds(db, ids);
			// With deletePL false, visible patterns of these palettes are removed too.
			if (!deletePL)
			{
				PatternDao.deleteVisibleByPaletteIds(db, ids);
			}
			ColorDao.deleteByIds(db, colorSetIds);
			PaletteDependencyDao.deleteByPaletteIds(db, ids);
			PaletteShapeInfoDao.deleteByPaletteIds(db, ids);
			// If any step throws, the method logs and returns false. Deletions already done are
			// not rolled back here.
			return true;
		}
		catch (Throwable t)
		{
			Log.e(TAG, "delete by ids", t);
		}
		return false;
	}

	/**
	 * Get the ids of color set which the palette used.
	 *
	 * @param db  The database.
	 * @param ids The palette uid.
	 * @return The list of color set id(s).
	 */
	private static List<String> getColorSetIds(SQLiteDatabase db, List<String> ids)
	{
		Cursor cursor = null;

		try
		{
			final String sql = "SELECT ColorSetGUID" +
					" FROM " + YMKDatabase.getMutableTableName(db, "PaletteInfo") +
					" WHERE GUID IN (" + DBUtility.joinIdsWithQuote(ids) + ")";
			cursor = db.rawQuery(DBUtility.getSqlCommand(sql), null);
			if (!DBUtility.isValid(cursor))
			{
				return Collections.emptyList();
			}

			final List<String> colorSetGuids = new ArrayList<>();

			do
			{
				colorSetGuids.add(cursor.getString(cursor.getColumnIndex("ColorSetGUID")));
			}
			while (cursor.moveToNext());

			return colorSetGuids;
		}
		catch (Throwable t)
		{
			Log.e(TAG, "getColorSetIds", t);
		}

		finally
		{
			IO.closeNoThrow(cursor);
		}
		return Collections.emptyList();
	}

	/**
	 * Get a palette info from database
	 *
	 * @param db The database.
	 * @param id The id of palette to be queried.
	 * @return A PaletteInfo or null.
	 */
	public static Palette getById(SQLiteDatabase db, String id)
	{
		Cursor cursor = null;

		try
		{
			// The limit "1" returns at most one row even if the GUID were repeated.
			cursor = db.query("PaletteInfo", Contract.PaletteInfo.getAllColumns(),
					"GUID=?", new String[]{id}, null, null, null, "1");
			if (!DBUtility.isValid(cursor))
			{
				Log.d(TAG, "getById: Failed to query, GUID: " + id);
				return null;
			}

			return new Palette(
					cursor.getString(cursor.getColumnIndex("GUID")),
					cursor.getString(cursor.getColumnIndex("ColorSetGUID")),
					cursor.getInt(cursor.getColumnIndex("ColorCount")),
					cursor.getString(cursor.getColumnIndex("Name")),
					cursor.getString(cursor.getColumnIndex("Thumbnail")),
					cursor.getString(cursor.getColumnIndex("Source")),
					cursor.getFloat(cursor.getColumnIndex("Version")),
					cursor.getInt(cursor.getColumnIndex("isNew")) > 0,
					cursor.getString(cursor.getColumnIndex("SkuGUID")),
					cursor.getString(cursor.getColumnIndex("Ext1")),
					cursor.getString(cursor.getColumnIndex("Ext2")),
					cursor.getString(cursor.getColumnIndex("Ext3")),
					cursor.getString(cursor.getColumnIndex("ExtraData"))
			);
		}
		catch (Throwable t)
		{
			Log.e(TAG, "getById, id: " + id, t);
		}
		finally
		{
			IO.closeNoThrow(cursor);
		}

		return null;
	}

	/**
	 * Get the source type of the palette.
	 *
	 * @param db           The database.
	 * @param id           The palette id.
	 * @param isResourceId Not used.
	 * @return String The source type of the palette.
	 */
	public static String getSourceById(SQLiteDatabase db, String id, boolean isResourceId)
	{
		Cursor cursor = null;

		try
		{
			cursor = db.query("PaletteInfo", new String[]{"Source"}, "GUID=?", new String[]{id}, null, null, null, null);

			if (!DBUtility.isValid(cursor))
			{
				return null;
			}

			return cursor.getString(cursor.getColumnIndex("Source"));
		}
		catch (Throwable t)
		{
			Log.e(TAG, t.getMessage(), t);
		}
		finally
		{
			IO.closeNoThrow(cursor);
		}
		return null;
	}

	/**
	 * Get all palette ids used by makeup effects
	 *
	 * @param db The database
	 * @return The list of ids
	 */
	public static List<String> getIdsUsedByEffects(SQLiteDatabase db)
	{
		Cursor cursor = null;
		// This cross-joins palettes with effects and keeps pairs whose ExtraData contains the
		// palette GUID as a substring. A palette referenced by several effects is listed once per
		// effect.
		final String sql = "SELECT PaletteInfo.GUID FROM "
				+ YMKDatabase.getMutableTableName(db, "PaletteInfo") + ", "
				+ YMKDatabase.getMutableTableName(db, "EffectInfo")
				+ " WHERE EffectInfo.ExtraData LIKE '%' || PaletteInfo.GUID || '%'";
		final List<String> paletteIds = new ArrayList<>();

		try
		{
			cursor = db.rawQuery(sql, null);
			if (!DBUtility.isValid(cursor))
			{
				// The same mutable list is returned on no rows, on success and after an error.
				return paletteIds;
			}

			do
			{
				paletteIds.add(cursor.getString(cursor.getColumnIndex("GUID")));
			}
			while (cursor.moveToNext());

			return paletteIds;
		}
		catch (Throwable t)
		{
			Log.e(TAG, t.getMessage(), t);
		}
		finally
		{
			IO.closeNoThrow(cursor);
		}
		return paletteIds;
	}

	/**
	 * Get palette ids by sku id
	 *
	 * @param skuIds The sku ids
	 * @return The list of palette ids
	 */
	public static List<String> getIdsBySkuIds(SQLiteDatabase db, List<String> skuIds)
	{
		Cursor cursor = null;

		try
		{
			// skuIds are quoted and embedded into the SQL. An error is logged and returns an empty
			// list.
			final String sql = "SELECT GUID" +
					" FROM " + YMKDatabase.getMutableTableName(db, "PaletteInfo") +
					" WHERE SkuGUID IN (" + DBUtility.joinIdsWithQuote(skuIds) + ")";
			cursor = db.rawQuery(DBUtility.getSqlCommand(sql), null);
			if (!DBUtility.isValid(cursor))
			{
				return Collections.emptyList();
			}
			final List<String> paletteIds = new ArrayList<>();
			do
			{
				paletteIds.add(cursor.getString(cursor.getColumnIndex("GUID")));
			} while (cursor.moveToNext());
			return paletteIds;
		}
		catch (Throwable t)
		{
			Log.e(TAG, "getIdsBySkuId", t);
		}
		finally
		{
			IO.closeNoThrow(cursor);
		}

		return Collections.emptyList();
	}

	/**
	 * Test whether the specified palette is contained within the database.
	 *
	 * @param db The database.
	 * @param id The primary key
	 * @return true if exists; otherwise false.
	 */
	public static boolean exists(SQLiteDatabase db, String id)
	{
		boolean exists = false;
		Cursor cursor = null;
		try
		{
			cursor = db.query("PaletteInfo", new String[]{"GUID"},
					"GUID=?", new String[]{id}, null, null, null, null);
			// This ignores Ext4, matching checkExists(db, id, true).
			if (cursor != null && cursor.moveToFirst())
			{
				exists = true;
			}
		}
		catch (Throwable o_O)
		{
			Log.e(TAG, o_O.getMessage(), o_O);
		}
		finally
		{
			IO.closeNoThrow(cursor);
		}

		return exists;
	}

	/**
	 * Test whether the specified palette is contained within the database and its Ext4 is not 'true'.
	 *
	 * @param db The database.
	 * @param id The primary key
	 * @return {@code true} if exists; otherwise false.
	 */
	public static boolean existsVisible(SQLiteDatabase db, String id)
	{
		return checkExists(db, id, false);
	}

	/**
	 * With bPL true, any row with the GUID counts. With bPL false, Ext4 must also differ from
	 * 'true'; under SQL comparison rules, a NULL Ext4 fails that test, so such rows do not count.
	 */
	private static boolean checkExists(SQLiteDatabase db, String id, boolean bPL)
	{
		boolean exists = false;
		Cursor cursor = null;
		try
		{
			cursor = db.query("PaletteInfo", new String[]{"GUID"},
					bPL ? "GUID=?" :
							"GUID=? AND Ext4!='true'",
					new String[]{id}, null, null, null, null);
			if (cursor != null && cursor.moveToFirst())
			{
				exists = true;
			}
		}
		catch (Throwable o_O)
		{
			Log.e(TAG, o_O.getMessage(), o_O);
		}
		finally
		{
			IO.closeNoThrow(cursor);
		}

		return exists;
	}
}
