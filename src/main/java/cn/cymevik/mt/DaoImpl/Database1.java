/*
 * Opens menu_items.db, which holds one row per news column with its name, feed url and isSelected
 * flag stored as text; ListViewBaseAdapter reads it through DatabaseOperation.
 */
package cn.cymevik.mt.DaoImpl;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 菜单项数据库menu_items.db：全部栏目及是否已选
 */
public class Database1 extends SQLiteOpenHelper {

	public Database1(Context context) {
		super(context, "menu_items.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table menu_items(id integer primary key autoincrement, name text, url text, isSelected text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
