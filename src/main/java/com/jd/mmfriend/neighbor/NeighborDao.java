/*
 * Maps Neighbor objects to rows of the Neighbors table created through DatabaseHelper. Insert and
 * update write all six fields other than Id, turning booleans into 1 or 0. Every read rebuilds a
 * Neighbor from columns 0 to 6 by position, so the table's column order must match the setter
 * order used here. All methods assign their handle to the same database field, so calls on one
 * instance should not overlap.
 */
package com.jd.mmfriend.neighbor;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;

import com.jd.util.DatabaseHelper;

import java.util.ArrayList;

/**
 * Each method opens its own database handle and closes it before returning. The constructor's
 * handle, which makes the table, is closed at once.
 */
public class NeighborDao {

	private SQLiteDatabase database;
	private Context context;

	// 构造函数，创建数据库连接
	public NeighborDao(Context context) {
		// Kept so every method can build a fresh DatabaseHelper.
		this.context = context;
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		database.close();
	}

	public int deleteById(int nId) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();

		// Returns the number of rows removed, which is 0 when no row has that Id.
		int rowsAffected = database.delete("Neighbors", " Id=?",
				new String[] { nId + "" });

		database.close();
		return rowsAffected;
	}

	// 插入一条邻居记录
	public int insert(Neighbor entity) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("Ip", entity.getIp());
		values.put("Host", entity.getHost());
		values.put("LoginId", entity.getLoginId());
		values.put("Password", entity.getPassword());
		values.put("Anonymous", entity.isAnonymous() ? 1 : 0);
		values.put("IfHouse", entity.isIfHouse() ? 1 : 0);

		// SQLiteDatabase.insert returns the new row ID, or -1 on failure; "Id" is only used by
		// SQLite when values is empty, which never happens here.
		int id = (int) database.insert("Neighbors", "Id", values);
		database.close();
		return id;
	}

	public Neighbor findByHost(String host) {
		Neighbor neighbor = null;
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		database = dbHelper.getReadableDatabase();

		SQLiteCursor resultSet = (SQLiteCursor) database.query("Neighbors",
				null, "Host=?", new String[] { host }, null, null, null);
		// Only the first matching row is used when several share a Host; returns null when none
		// match.
		if (resultSet.moveToNext()) {
			neighbor = new Neighbor();
			neighbor.setId(resultSet.getInt(0));
			neighbor.setIp(resultSet.getString(1));
			neighbor.setHost(resultSet.getString(2));
			neighbor.setLoginId(resultSet.getString(3));
			neighbor.setPassword(resultSet.getString(4));
			// Any stored value other than 1 reads as false.
			neighbor.setAnonymous(resultSet.getInt(5) == 1 ? true : false);
			neighbor.setIfHouse(resultSet.getInt(6) == 1 ? true : false);
		}
		resultSet.close();
		database.close();
		return neighbor;
	}

	public ArrayList<Neighbor> findAll() {
		ArrayList<Neighbor> ret = new ArrayList<Neighbor>();
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		database = dbHelper.getReadableDatabase();

		SQLiteCursor resultSet = (SQLiteCursor) database.query("Neighbors",
				null, null, null, null, null, null);
		// An empty table gives an empty list, never null.
		while (resultSet.moveToNext()) {
			Neighbor neighbor = new Neighbor();
			neighbor.setId(resultSet.getInt(0));
			neighbor.setIp(resultSet.getString(1));
			neighbor.setHost(resultSet.getString(2));
			neighbor.setLoginId(resultSet.getString(3));
			neighbor.setPassword(resultSet.getString(4));
			neighbor.setAnonymous(resultSet.getInt(5) == 1 ? true : false);
			neighbor.setIfHouse(resultSet.getInt(6) == 1 ? true : false);

			ret.add(neighbor);
		}
		resultSet.close();
		database.close();
		return ret;
	}

	public int update(Neighbor entity) {
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("Ip", entity.getIp());
		values.put("Host", entity.getHost());
		values.put("LoginId", entity.getLoginId());
		values.put("Password", entity.getPassword());
		values.put("Anonymous", entity.isAnonymous() ? 1 : 0);
		values.put("IfHouse", entity.isIfHouse() ? 1 : 0);

		// Matches on the entity's Id, which defaults to 0 for a Neighbor never loaded or set, so
		// such an update usually changes no row.
		int rowsAffected = database.update("Neighbors", values, " Id=?",
				new String[] { entity.getId() + "" });

		database.close();

		return rowsAffected;
	}

	public Neighbor findByIp(String addr) {
		Neighbor neighbor = null;
		DatabaseHelper dbHelper = new DatabaseHelper(context);
		database = dbHelper.getReadableDatabase();

		SQLiteCursor resultSet = (SQLiteCursor) database.query("Neighbors",
				null, "Ip=?", new String[] { addr }, null, null, null);
		// Same rules as findByHost: first match only, null when none.
		if (resultSet.moveToNext()) {
			neighbor = new Neighbor();
			neighbor.setId(resultSet.getInt(0));
			neighbor.setIp(resultSet.getString(1));
			neighbor.setHost(resultSet.getString(2));
			neighbor.setLoginId(resultSet.getString(3));
			neighbor.setPassword(resultSet.getString(4));
			neighbor.setAnonymous(resultSet.getInt(5) == 1 ? true : false);
			neighbor.setIfHouse(resultSet.getInt(6) == 1 ? true : false);
		}

		resultSet.close();
		database.close();

		return neighbor;
	}
}
