/*
 * A SimpleCursorAdapter that shows cursor rows through a list of cursor positions, so rows can be
 * reordered or hidden without changing the cursor. getCount, getItem, getItemId and getView all
 * translate a list position through mList. Swapping in a new cursor resets the mapping to identity
 * order.
 */
package cn.cymevik.mt.mydslv;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 可拖动排序和删除的cursor适配器，用位置列表记录当前顺序
 */
public class SimpleDragSortCursorAdapter extends SimpleCursorAdapter {
	// 列表第i行对应cursor的第mList.get(i)行
	private List<Integer> mList = new ArrayList<Integer>();

	public SimpleDragSortCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		resetMappings(c);
	}

	/**
	 * Builds the identity mapping 0..count-1. A null cursor leaves the list empty, so the count
	 * becomes zero.
	 */
	private void resetMappings(Cursor c) {
		mList.clear();
		for (int i = 0; c != null && i < c.getCount(); i++) {
			mList.add(i);
		}
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		resetMappings(newCursor);
		return super.swapCursor(newCursor);
	}

	public void move(int from, int to) {
		// Removing and then inserting shifts the rows in between. For example, [0,1,2,3] with
		// move(0,2) becomes [1,2,0,3].
		mList.add(to, mList.remove(from));
		notifyDataSetChanged();
	}

	public void remove(int which) {
		// This only drops the row from the mapping; the cursor itself is left as it is.
		mList.remove(which);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(mList.get(position));
	}

	@Override
	public long getItemId(int position) {
		return super.getItemId(mList.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(mList.get(position), convertView, parent);
	}
}
