/*
 * Answers media content queries from an in-memory SQLite database whose images and video tables
 * carry a volume column; tests fill it through add and may edit db directly. query builds SQL from
 * the URI's first two path segments, volume and table, and passes the app's projection, selection
 * and sort order through unchanged. openFile hands back the item's own file by _id, so each item's
 * file serves as its thumbnail.
 */
package com.jd.mmfriend;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The device's media store, for the "media" authority: images and videos of the external and
 * internal volumes in SQLite, so the app's projections ("[_id]", "distinct([_data])", "count(*)")
 * are answered by real SQL. An item's file serves as its thumbnail.
 */
public class MediaStoreStandIn extends ContentProvider {
	/**
	 * Made in onCreate; package-visible so a test can change rows directly.
	 */
	SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table images (_id integer primary key, volume text, _data text, "
				+ "_display_name text, bucket_display_name text, date_modified integer)");
		db.execSQL("create table video (_id integer primary key, volume text, _data text, "
				+ "_display_name text, duration integer, _size integer, date_modified integer)");
		return true;
	}

	/** Adds a file that exists to "images" or "video" of the external volume. */
	public void add(String table, File file) {
		ContentValues values = new ContentValues();
		values.put("volume", "external");
		values.put("_data", file.getPath());
		values.put("_display_name", file.getName());
		// date_modified is kept in seconds, so the file's millisecond time is divided by 1000.
		values.put("date_modified", file.lastModified() / 1000);
		if (table.equals("images")) {
			// The bucket is the parent folder's name: DCIM/Camera/c0.jpg falls in Camera.
			values.put("bucket_display_name", file.getParentFile().getName());
		} else {
			values.put("duration", 1000);
			values.put("_size", file.length());
		}
		db.insert(table, null, values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> segments = uri.getPathSegments();
		List<String> args = new ArrayList<>(Arrays.asList(segments.get(0)));
		if (selectionArgs != null) {
			args.addAll(Arrays.asList(selectionArgs));
		}
		String sql = "select " + String.join(", ", projection) + " from " + segments.get(1)
				+ " where volume = ?" + (selection == null ? "" : " and (" + selection + ")")
				+ (sortOrder == null ? "" : " order by " + sortOrder);
		return db.rawQuery(sql, args.toArray(new String[0]));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		List<String> segments = uri.getPathSegments();
		// The last segment is the _id; an unknown id throws FileNotFoundException, and a known one
		// opens the stored path read-only.
		try (Cursor c = db.rawQuery("select _data from " + segments.get(1) + " where _id = ?",
				new String[] {uri.getLastPathSegment()})) {
			if (!c.moveToNext()) {
				throw new FileNotFoundException(uri.toString());
			}
			return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	@Override
	public String getType(Uri uri) {
		return uri.getPathSegments().get(1).equals("images") ? "image/jpeg" : "video/mp4";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The store changes only through add; writes from the app fail.
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
