package com.renvivel.perfectlib.ph.database.ymk.makeupitem;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.renvivel.common.io.IO;
import com.renvivel.common.utility.Lists;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.hc.YMKDatabase;
import com.renvivel.perfectlib.hc.database.Contract;
import com.renvivel.perfectlib.hc.database.DBUtility;
import com.renvivel.perfectlib.makeupcam.template.TemplatePaths;
import com.renvivel.perfectlib.ph.template.ReferenceElement;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.Collections;
import java.util.List;

/**
 * Static helpers for the "ReferenceElementInfo" table, which stores an element id with its
 * referenced ids as one JSON string. Reads use the plain table name; writes go through
 * YMKDatabase.getMutableTableName.
 */
public final class ReferenceElementInfoDao
{
	/**
	 * Tag for logging
	 */
	private static final String TAG = "ReferenceElementInfoDao";

	/**
	 * Read the reference element information from the cursor.
	 *
	 * @param cursor The cursor which has a related record.
	 * @return The reference element read from the cursor.
	 */
	private static ReferenceElement readFromCursor(Cursor cursor)
	{
		String id = cursor.getString(cursor.getColumnIndex("Id"));
		// ReferencedIds holds a JSON string; it is parsed back into a list here.
		String referencedIds = cursor.getString(cursor.getColumnIndex("ReferencedIds"));
		return new ReferenceElement(id, TemplatePaths.jsonStringToStringList(referencedIds));
	}

	/**
	 * Insert a {@link ReferenceElement} to the database. If the element exists in database then it is replaced.
	 *
	 * @param db The database.
	 * @param element The element to be added into database.
	 * @return The added element. Null if something goes wrong.
	 */
	public static ReferenceElement insert(SQLiteDatabase db, ReferenceElement element)
	{
		// An existing row with the same id is deleted first, so this insert acts as a replace. If
		// the existence check fails it reports false and the delete is skipped.
		if (exists(db, element.getId()))
		{
			deleteByIds(db, Collections.singletonList(element.getId()));
		}
		final ContentValues values = element.toContentValues();

		try
		{
			final long id = db.insert(YMKDatabase.getMutableTableName(db, "ReferenceElementInfo"), null, values);
			// db.insert reports failure by returning -1 rather than throwing. That case returns
			// null, while thrown errors are logged and rethrown unchecked.
			if (id < 0)
			{
				Log.w(TAG, "db.insert failed. id: " + id);
				return null;
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "db.insert exception: " + t.getMessage());
			throw Unchecked.of(t);
		}
		return element;
	}

	/**
	 * Get the {@link ReferenceElement} by id.
	 *
	 * @param db The database.
	 * @param id The id of {@link ReferenceElement}.
	 * @return The {@link ReferenceElement}. null if the element is not found.
	 */
	public static ReferenceElement getById(SQLiteDatabase db, String id)
	{
		Cursor cursor = null;
		try
		{
			cursor = db.query("ReferenceElementInfo",
					Contract.ReferenceElementInfo.getAllColumns(),
					"Id=?",
					new String[]{id},
					null, null, null
			);
			if (!DBUtility.isValid(cursor))
			{
				return null;
			}
			return readFromCursor(cursor);
		}
		catch (Throwable t)
		{
			// Query errors are logged and end as null, the same result as "not found".
			Log.e(TAG, "getByID id: " + id, t);
		}
		finally
		{
			IO.closeNoThrow(cursor);
		}
		return null;
	}

	/**
	 * It will query the {@link ReferenceElement} by the {@link ReferenceElement#getId()}.
	 * If the element not found in the database then return the source element.
	 * If the element found in the database then return the merged reference element.
	 * The merge operation to merge the referenced ids for the returned element.
	 *
	 * @param source The source element.
	 * @return The merged result. If the element already exists in database, then return the merging result.
	 * 'Merge' means it will concat the existing referenced list and the source referenced list.
	 */
	public static ReferenceElement mergeReferences(ReferenceElement source)
	{
		// This uses the readable database, not one passed in by the caller. The merged element is
		// not written back; storing it is up to the caller.
		final SQLiteDatabase db = YMKDatabase.getReadableDatabase();
		final ReferenceElement existElement = getById(db, source.getId());
		if (existElement == null)
		{
			return source;
		}
		// The existing referenced ids come first, followed by the source's ids.
		return new ReferenceElement(
				source.getId(),
				Lists.concat(existElement.getReferencedIds(), source.getReferencedIds())
		);
	}

	/**
	 * Delete a list of ReferenceElementInfo by ids
	 *
	 * @param ids The list of ids to be deleted.
	 */
	private static boolean deleteByIds(SQLiteDatabase db, List<String> ids)
	{
		try
		{
			final String table = YMKDatabase.getMutableTableName(db, "ReferenceElementInfo");
			// The ids are quoted and embedded into the SQL text rather than bound as arguments.
			// Failure returns false instead of throwing.
			String sql = "DELETE FROM " + table +
					" WHERE Id IN (" + DBUtility.joinIdsWithQuote(ids) + ")";
			db.execSQL(DBUtility.getSqlCommand(sql));
			return true;
		}
		catch (Throwable t)
		{
			Log.e(TAG, "delete ids", t);
		}
		return false;
	}

	/**
	 * Update the {@link ReferenceElement} to database.
	 *
	 * @param db The database.
	 * @param element The element to be updated in database.
	 * @return The updated element. Null if something goes wrong.
	 */
	public static ReferenceElement update(SQLiteDatabase db, ReferenceElement element)
	{
		final ContentValues values = element.toContentValues();

		try
		{
			final long id = db.update(
					YMKDatabase.getMutableTableName(db, "ReferenceElementInfo"),
					values,
					"Id=?",
					new String[]{element.getId()}
			);

			// Mirrors insert: a negative result returns null, and exceptions are rethrown
			// unchecked.
			if (id < 0)
			{
				Log.w(TAG, "db.update failed. id: " + id);
				return null;
			}
		}
		catch (Throwable t)
		{
			Log.e(TAG, "db.update exception: ", t);
			throw Unchecked.of(t);
		}
		return element;
	}

	/**
	 * Get the list of {@link ReferenceElement} by referenced id.
	 * It will return the reference element list which contains the referenced id.
	 *
	 * @param db The database.
	 * @param referencedId The referenced id to find.
	 * @return The list of reference element.
	 */
	public static List<ReferenceElement> getByContainedReferencedId(SQLiteDatabase db, String referencedId)
	{
		// A null database yields an empty list instead of an exception.
		if (db == null)
		{
			return Collections.emptyList();
		}
		Cursor cursor = null;
		try
		{
			// The pattern "%abc%" only narrows the rows to those whose stored JSON text holds
			// referencedId "abc"; below, a row is kept only when one of its ids is "abc" itself.
			cursor = db.query(
					"ReferenceElementInfo",
					Contract.ReferenceElementInfo.getAllColumns(),
					"ReferencedIds LIKE ?",
					new String[]{"%" + referencedId + "%"},
					null, null, null, null
			);
			if (!DBUtility.isValid(cursor))
			{
				return Collections.emptyList();
			}
			// The returned list is immutable, and so are the empty results.
			ImmutableList.Builder<ReferenceElement> builder = ImmutableList.builder();
			do
			{
				final ReferenceElement element = readFromCursor(cursor);
				if (element.getReferencedIds().contains(referencedId))
				{
					builder.add(element);
				}
			} while (cursor.moveToNext());
			return builder.build();
		}
		catch (Throwable t)
		{
			Log.e(TAG, "getByContainedReferencedId referencedId=" + referencedId, t);
		}
		finally
		{
			IO.closeNoThrow(cursor);
		}
		return Collections.emptyList();
	}

	/**
	 * Check if the {@link ReferenceElement} with the specified id exists.
	 *
	 * @param db The database
	 * @param id The {@link ReferenceElement#getId()}
	 * @return true if the {@link ReferenceElement} exists; otherwise false.
	 */
	private static boolean exists(SQLiteDatabase db, String id)
	{
		Cursor cursor = null;

		try
		{
			cursor = db.query("ReferenceElementInfo", new String[]{"Id"},
					"Id=?", new String[]{id}, null, null, null, null);
			// A query error also returns false, which makes insert skip its delete step.
			return DBUtility.isValid(cursor);
		}
		catch (Throwable o_O)
		{
			Log.e(TAG, "exists", o_O);
		}
		finally
		{
			IO.closeNoThrow(cursor);
		}

		return false;
	}
}
