/*
 * Wraps one table of a SQLiteOpenHelper with insert, update, delete and a flat query. Each call
 * opens the database and closes it before returning. After every insert and delete the id column
 * is rewritten as a dense 1…N sequence, so ids serve as positions; update leaves ids as they are.
 */
package cn.cymevik.mt.DaoImpl;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 对一个表的增删改查
 */
public class DatabaseOperation {
	private SQLiteOpenHelper helper;
	private String table;

	public DatabaseOperation(SQLiteOpenHelper helper, String table) {
		this.helper = helper;
		this.table = table;
	}

	public void save(ContentValues values) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.insert(table, null, values);
		renumber(db);
		db.close();
	}

	public void update(ContentValues values, String where, String[] args) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.update(table, values, where, args);
		db.close();
	}

	public void delete(String where, String[] args) {
		SQLiteDatabase db = helper.getWritableDatabase();
		db.delete(table, where, args);
		renumber(db);
		db.close();
	}

	/**
	 * 删除或添加后按id顺序把id重新编为1…N：栏目排序按位置i写id为i+1的行
	 */
	private void renumber(SQLiteDatabase db) {
		// Each row's new id is the count of rows whose id is less than or equal to its own, so ids
		// 2, 5 and 9 become 1, 2 and 3. Two rows with the same id would both get the same count.
		db.execSQL("update " + table + " set id = (select count(*) from " + table + " o where o.id <= " + table + ".id)");
	}

	/**
	 * 按id顺序逐行返回所选列的值，如find(name, isSelected)得到[name0, sel0, name1, sel1, ...]
	 */
	public List<String> find(String[] columns, String where, String[] args, Context context) {
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = helper.getReadableDatabase();
		// Ordering by id returns the rows in position order.
		Cursor cursor = db.query(table, columns, where, args, null, null, "id");
		while (cursor.moveToNext()) {
			// Values are appended column by column, so a caller that asked for k columns reads the
			// list k entries at a time.
			for (int i = 0; i < columns.length; i++) {
				list.add(cursor.getString(i));
			}
		}
		cursor.close();
		db.close();
		return list;
	}
}
