/*
 * Stores payload strings in one SQLite table keyed by an integer id, through the process-wide
 * helper from PayloadDbHelper. Public methods reject empty strings and pass work to private
 * insert, select and delete builders. Those builders assemble the SQL text, bind the payload as a
 * parameter and wrap writes in a transaction. Statement failures are caught and printed, so
 * callers get -1, an empty map or false instead of an exception. Reads return maps from id to
 * payload in ascending id order.
 */
package jp.melvoza.game.android.purchase.payload;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PayloadDao {

	private static final String COLUMN_ID = "payload_id";
	private static final String COLUMN_PAYLOAD = "payload";

	private static final String TABLE_NAME_PAYLOAD = "payload";

	/**
	 * Built once when the class loads. IF NOT EXISTS lets PayloadDbHelper run this again on
	 * upgrade without an error.
	 */
	protected static final String CREATE_TABLE = createTable();

	private static String createTable()
	{
		StringBuilder sql = new StringBuilder();

		sql.append("CREATE TABLE IF NOT EXISTS ");
		sql.append(TABLE_NAME_PAYLOAD); sql.append('(');
		// INTEGER PRIMARY KEY makes this column SQLite's rowid alias, so an insert that omits it
		// gets an assigned id, and executeInsert returns that id.
		sql.append(COLUMN_ID); sql.append(" INTEGER PRIMARY KEY NOT NULL,");
		// Payload has no uniqueness constraint, so inserting the same string twice stores two
		// rows, and selectCount then reports 2.
		sql.append(COLUMN_PAYLOAD); sql.append(" TEXT");
		sql.append(')');

		return sql.toString();
	}

	private String getTableName()
	{
		return TABLE_NAME_PAYLOAD;
	}

	private final SQLiteOpenHelper mSQLiteOpenHelper;

	public PayloadDao(Context context)
	{
		mSQLiteOpenHelper = PayloadDbHelper.getInstance(context);
	}

	public long insertPayload(String payload)
	{
		return this.insert(payload);
	}

	/**
	 * A null or empty payload returns false without running a query.
	 */
	public boolean isExistPayload(String payload)
	{
		long count = 0;
		if (!TextUtils.isEmpty(payload))
		{
			count = this.selectCount(payload);
		}
		return count > 0;
	}

	/**
	 * Counts matches by loading every matching row into a map and taking its size.
	 */
	public long selectCount(String payload)
	{
		Map<Long, String> map = this.select(COLUMN_PAYLOAD + " = ?", new String[] { payload });
		return (null == map) ? 0 : map.size(); // 一致した行数を size で返す
	}

	public Map<Long, String> selectAll()
	{
		return this.select(null, null);
	}

	/**
	 * A null or empty payload deletes nothing and returns false. Otherwise every row equal to
	 * payload is removed, and true only means the statement ran, not that a row matched.
	 */
	public boolean deleteByPayload(String payload)
	{
		boolean ret = false;

		if (!TextUtils.isEmpty(payload))
		{
			ret = this.delete(COLUMN_PAYLOAD + " = ?", payload);
		}

		return ret;
	}

	/**
	 * The empty where clause makes delete build an unconditional DELETE FROM payload, and the
	 * empty argument skips binding, so every row is removed.
	 */
	public boolean deleteAll()
	{
		return this.delete("", "");
	}

	/**
	 * Returns the new row id, or -1 when payload is empty or the insert fails.
	 */
	private long insert(String payload)
	{
		long ret = -1;

		if (!TextUtils.isEmpty(payload))
		{
			SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();

			final String insert = "INSERT INTO ";

			StringBuilder sql = new StringBuilder();
			sql.append(insert);
			sql.append(this.getTableName());
			sql.append('(');
			sql.append(COLUMN_PAYLOAD);
			sql.append(") ");
			sql.append("VALUES (?);");

			// If executeInsert throws, setTransactionSuccessful is skipped and endTransaction
			// rolls the insert back.
			db.beginTransaction();
			try
			{
				ret = executeInsert(db, sql.toString(), payload);
				db.setTransactionSuccessful();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				db.endTransaction();
			}
		}

		return ret;
	}

	private long executeInsert(SQLiteDatabase db, String sql, String payload)
	{
		long ret = -1;
		SQLiteStatement statement = null;

		// A closed database or empty SQL returns -1 without compiling anything.
		if (db != null && db.isOpen() && !TextUtils.isEmpty(sql))
		{
			statement = db.compileStatement(sql);
			try
			{
				statement.bindString(1, payload);
				// SQLiteStatement.executeInsert returns the inserted row id, or -1 on failure.
				ret = statement.executeInsert();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				statement.close();
			}

		}

		return ret;
	}

	/**
	 * An empty whereClause selects all rows, and rows are always sorted by id ascending. Only
	 * SQLException is caught, in which case the empty map created below is returned.
	 */
	private Map<Long, String> select(String whereClause, String[] whereArgs)
	{
		StringBuilder sql = new StringBuilder();
		sql.append("SELECT * ");
		sql.append("FROM ");
		sql.append(this.getTableName());

		if (!TextUtils.isEmpty(whereClause))
		{
			sql.append(" WHERE ");
			sql.append(whereClause);
		}

		sql.append(" ORDER BY ");
		sql.append(COLUMN_ID);
		sql.append(" ASC");

		SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
		Cursor c = null;
		Map<Long, String> payloadMap = new HashMap<Long, String>();

		try
		{
			c = db.rawQuery(sql.toString(), whereArgs);
			// toMapFromCursor returns a LinkedHashMap, which keeps the ORDER BY sequence.
			payloadMap = toMapFromCursor(c);
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (c != null)
			{
				c.close();
			}
		}

		return payloadMap;
	}

	private static LinkedHashMap<Long, String> toMapFromCursor(Cursor c)
	{
		CursorWrapper cw = new CursorWrapper(c);
		LinkedHashMap<Long, String> payloadMap = new LinkedHashMap<Long, String>();

		// moveToFirst returns false for an empty cursor, so no row is read and the map stays
		// empty.
		for (boolean isEof = c.moveToFirst(); isEof; isEof = c.moveToNext())
		{
			payloadMap.put(cw.getLong(cw.getColumnIndexOrThrow(PayloadDao.COLUMN_ID)), cw.getString(cw.getColumnIndexOrThrow(PayloadDao.COLUMN_PAYLOAD)));
		}

		return payloadMap;
	}

	/**
	 * whereArg is bound only when it is non-empty. This is what lets deleteAll's statement, which
	 * has no placeholder, run.
	 */
	private boolean delete(String whereClause, String whereArg)
	{
		boolean ret = false;
		SQLiteDatabase db = mSQLiteOpenHelper.getWritableDatabase();
		StringBuilder sql = new StringBuilder();
		sql.append("DELETE FROM ");
		sql.append(this.getTableName());

		if (!TextUtils.isEmpty(whereClause))
		{
			sql.append(" WHERE ");
			sql.append(whereClause);
		}

		db.beginTransaction();
		try
		{
			ret = this.executeDelete(db, sql.toString(), whereArg);
			db.setTransactionSuccessful();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}

		return ret;
	}

	private boolean executeDelete(SQLiteDatabase db, String sql, String whereArg)
	{
		boolean ret = false;
		SQLiteStatement statement = null;

		if (db != null && db.isOpen() && !TextUtils.isEmpty(sql))
		{
			statement = db.compileStatement(sql);
			try
			{
				// Skipping the bind is required for the unconditional DELETE, which has no ?
				// placeholder to bind.
				if (!TextUtils.isEmpty(whereArg))
				{
					statement.bindString(1, whereArg);
				}
				statement.execute();
				ret = true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				statement.close();
			}
		}

		return ret;
	}
}
