package com.zalverel.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalverel.object.Post;
import com.zalverel.tools.CommonFunctions;

import java.util.ArrayList;
import java.util.List;

/** The saved posts, each kept whole so it can be shown again. */
public class FavoritesTable {

	/** The app's database: the favorites and the stored category lists. */
	public static class DbHelper extends SQLiteOpenHelper {
		public static final String NAME = "zalverel.db";

		public DbHelper(Context context) {
			super(context, NAME, null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Another helper that opened the new database at the same time may have made them already.
			db.execSQL("CREATE TABLE IF NOT EXISTS favorites (id INTEGER PRIMARY KEY, data BLOB NOT NULL, added INTEGER NOT NULL)");
			db.execSQL("CREATE TABLE IF NOT EXISTS categories (slug TEXT PRIMARY KEY, data BLOB NOT NULL)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private final DbHelper helper;
	private SQLiteDatabase db;

	public FavoritesTable(Context context) {
		helper = new DbHelper(context);
	}

	public void open() {
		db = helper.getWritableDatabase();
	}

	public void close() {
		helper.close();
	}

	public boolean checkIfFavoriteInTable(int id) {
		Cursor cursor = db.query("favorites", new String[] { "id" }, "id = ?", new String[] { String.valueOf(id) },
				null, null, null);
		boolean found = cursor.getCount() > 0;
		cursor.close();
		return found;
	}

	public void addFavorite(Post post) {
		ContentValues values = new ContentValues();
		values.put("id", post.getId());
		values.put("data", CommonFunctions.toBytes(post));
		values.put("added", System.currentTimeMillis());
		db.replace("favorites", null, values);
	}

	public void removeFavorite(int id) {
		db.delete("favorites", "id = ?", new String[] { String.valueOf(id) });
	}

	/** The saved posts, the last saved first. */
	public List<Post> getFavorites() {
		List<Post> posts = new ArrayList<Post>();
		Cursor cursor = db.query("favorites", new String[] { "data" }, null, null, null, null, "added DESC");
		while (cursor.moveToNext()) {
			posts.add((Post) CommonFunctions.fromBytes(cursor.getBlob(0)));
		}
		cursor.close();
		return posts;
	}
}
