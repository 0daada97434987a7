/*
 * Keeps the last list of recommended apps in app_items.db so it can be shown offline. saveApps
 * appends rows, deleteApps empties the table, and findAppInfos reads the rows back in insertion
 * order. Each method opens the database and closes it before returning, so calls share no
 * connection. To replace the stored list, deleteApps must run before saveApps, because saveApps
 * only inserts.
 */
package cn.cymevik.mt.DaoImpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.cymevik.mt.set.beans.AppInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 保存最近一次的推荐应用，离线时显示
 */
public class AppDatabase extends SQLiteOpenHelper {

	public AppDatabase(Context context) {
		super(context, "app_items.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// There is no primary key: id holds the app's own id, so duplicate ids are allowed and row
		// order comes from rowid.
		db.execSQL("create table app_items(id integer, name text, description text, url text, image text, downloadnum text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void saveApps(List<AppInfo> apps) {
		SQLiteDatabase db = getWritableDatabase();
		// One ContentValues is reused for every row; each row sets all six keys, so no value
		// carries over from the previous app.
		ContentValues values = new ContentValues();
		for (AppInfo app : apps) {
			values.put("id", app.getId());
			values.put("name", app.getNameString());
			values.put("description", app.getDesString());
			values.put("url", app.getDownloadUrl());
			values.put("image", app.getImgUrlString());
			values.put("downloadnum", app.getDownloaNum());
			db.insert("app_items", null, values);
		}
		db.close();
	}

	public void deleteApps() {
		SQLiteDatabase db = getWritableDatabase();
		db.delete("app_items", null, null);
		db.close();
	}

	public List<AppInfo> findAppInfos() {
		List<AppInfo> apps = new ArrayList<AppInfo>();
		SQLiteDatabase db = getReadableDatabase();
		// Ordering by rowid returns the apps in the order saveApps inserted them.
		Cursor c = db.query("app_items", new String[] { "id", "name", "description", "url", "image", "downloadnum" },
				null, null, null, null, "rowid");
		while (c.moveToNext()) {
			AppInfo app = new AppInfo();
			// The column indexes follow the projection above, from 0 for id to 5 for downloadnum.
			app.setId(c.getInt(0));
			app.setNameString(c.getString(1));
			app.setDesString(c.getString(2));
			app.setDownloadUrl(c.getString(3));
			app.setImgUrlString(c.getString(4));
			app.setDownloaNum(c.getString(5));
			apps.add(app);
		}
		c.close();
		db.close();
		return apps;
	}
}
