/*
 * Opens present_items.db, which holds the subscribed columns by name. The id doubles as the
 * position, and DatabaseOperation rewrites it to 1…N after each insert or delete.
 */
package cn.cymevik.mt.DaoImpl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 栏目项数据库present_items.db：按顺序保存已订阅的栏目
 */
public class Database2 extends SQLiteOpenHelper {

	public Database2(Context context) {
		super(context, "present_items.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table present_items(id integer primary key autoincrement, name text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
