/*
 * Lets the user reorder, add and remove subscription items, switching between a plain list of
 * every item read from menu_items (add mode) and a drag-sort list built from channelNames (edit
 * mode). onCreate registers a ChangerOrderHandler with MyApp, and other screens send it numbered
 * messages: 0 rewrites the order, 1 adds by name, 2 deletes by row position, 3 deletes by name and
 * 4 reloads the add list. Those messages write the present_items and menu_items tables and set
 * isHasChange. channelNames is shared with TabNewsActivity.strList and handed back to it when the
 * back button is pressed. The edit button must be pressed once before anything that reads adapter
 * or dslv, because both are created there.
 */
package cn.cymevik.mt.subscription;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.cymevik.mt.DaoImpl.Database1;
import cn.cymevik.mt.DaoImpl.Database2;
import cn.cymevik.mt.DaoImpl.DatabaseOperation;
import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.ListViewBaseAdapter;
import cn.cymevik.mt.lib.MyApp;
import cn.cymevik.mt.mydslv.DragSortListView;
import cn.cymevik.mt.mydslv.SimpleDragSortCursorAdapter;
import cn.cymevik.mt.news.TabNewsActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 删除或添加或重新进行排序订阅项
 */
public class CursorDSLV extends FragmentActivity {

	// 第一个数据库1，表menu_items,表示设为的偏好数据库
	private Database1 db1;
	private DatabaseOperation dbOperation1;

	// 第二个数据库2，表present_items,表示当前的选择按照顺序被保存
	private Database2 db2;
	private DatabaseOperation dbOperation2;
	private MatrixCursor cursor;
	private List<String> channelNames;

	/**
	 * Maps a row position, written as a string, to the item name at that row, for example {"0":
	 * "A", "1": "B"}; case 2 uses it to turn a deleted position into a name.
	 */
	private Map<String, String> indexMap = new HashMap<String, String>();

	private Button butAdd, butEdit;
	private ImageButton back;
	private int channelCount;
	private DragSortListView dslv;

	private ListView listEditItems;
	private BaseAdapter listItemAdapter;
	/**
	 * True until the first edit click, which builds the drag-sort adapter and view only once.
	 */
	private boolean isFirst = true;
	/**
	 * Static, so it is shared by every instance; the shown code only ever sets it to true, and the
	 * back button reads it.
	 */
	public static boolean isHasChange = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.cursor_main);
		// Registered through MyApp so SeeSubscriptionActivity can reach this instance's handler;
		// it is created on the UI thread, so its messages run there.
		MyApp.setOrderHandler(new ChangerOrderHandler());

		butAdd = (Button) findViewById(R.id.Add_subscription);
		butEdit = (Button) findViewById(R.id.edit_subscription);
		back = (ImageButton) findViewById(R.id.back_to_news);
		back.setOnClickListener(listener);
		butAdd.setOnClickListener(listener);
		butEdit.setOnClickListener(listener);

		// Plain reference assignment, so getNewList's clear and add calls change
		// TabNewsActivity.strList itself until a later case replaces channelNames.
		channelNames = TabNewsActivity.strList;
		listEditItems = (ListView) findViewById(R.id.list_menu);
		listItemAdapter = new ListViewBaseAdapter(getAllItems(), this);
		listEditItems.setAdapter(listItemAdapter);

	}

	/**
	 * 获取初始化cursor的数据，同时初始存放索引变量indexMap的值
	 */
	private void setCursor() {
		// Cursor adapters need an "_id" column; for names [A, B] this builds rows (0, A) and (1,
		// B) and sets indexMap to {"0": A, "1": B}.
		cursor = new MatrixCursor(new String[] { "_id", "name" });
		channelCount = channelNames.size();
		for (int i = 0; i < channelCount; i++) {
			cursor.newRow().add(i).add(channelNames.get(i));
			indexMap.put("" + i, channelNames.get(i));
		}
		// adapter must already exist, so this is only called after the edit branch has created it.
		adapter.changeCursor(cursor);
	}

	private SimpleDragSortCursorAdapter adapter;

	@Override
	protected void onPause() {
		super.onPause();
		System.out.println("/////////////CursorDSLV onPause//////////////");
	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		System.out.println("/////////////CursorDSLV destroy/////" + "isHasChange="
				+ isHasChange + "/////////");
		super.onDestroy();
	}

	// 用于返回当前新的列表,同时更新indexMap记录
	private Map<String, String> getNewList() {
		// Both collections are emptied and then refilled in the order the drag-sort list shows
		// now, so a drag is reflected here.
		channelNames.clear();
		indexMap.clear();
		int itemCount = adapter.getCount();
		View listItem = null;
		for (int i = 0; i < itemCount; i++) {
			// Each row view is built fresh with a null convertView only to read its R.id.text
			// label.
			listItem = adapter.getView(i, null, null);
			String itemText = (String) ((TextView) listItem
					.findViewById(R.id.text)).getText();
			channelNames.add(itemText);
			indexMap.put("" + i, itemText);
			System.out.println("////////////////itemText= " + itemText
					+ "//////////////////////");
		}
		return indexMap;
	}

	// 返回添加界面一系列item
	private List<String> getAllItems() {
		// Database1 and its DatabaseOperation are created lazily and reused afterwards.
		if (db1 == null) {
			db1 = new Database1(this);
			dbOperation1 = new DatabaseOperation(db1, "menu_items");
		}
		// The name and isSelected columns of menu_items feed ListViewBaseAdapter for the add list.
		List<String> list = dbOperation1.find(new String[] { "name",
				"isSelected" }, null, null, this);
		System.out.println("....>>list =" + list.toString());
		return list;

	}

	private class MAdapter extends SimpleDragSortCursorAdapter {
		private Context mContext;

		public MAdapter(Context ctxt, int rmid, Cursor c, String[] cols,
				int[] ids, int flags) {
			super(ctxt, rmid, c, cols, ids, flags);
			mContext = ctxt;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return super.getView(position, convertView, parent);
		}

	}

	public class ChangerOrderHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// 记录修改的记录列表
			case 0:
				db2 = new Database2(CursorDSLV.this);
				dbOperation2 = new DatabaseOperation(db2, "present_items");
				ContentValues values = new ContentValues();
				indexMap = getNewList();
				int count = indexMap.size();
				// Position i is written to the row with id i + 1; for the list [B, A], id 1 gets B
				// and id 2 gets A. values is reused, and put overwrites "name" on each pass.
				for (int i = 0; i < count; i++) {
					values.put("name", channelNames.get(i));
					dbOperation2.update(values, "id=?",
							new String[] { String.valueOf(i + 1) });
				}
				isHasChange = true;
				break;
			// 保存新添加的item到数据库
			case 1:
				// msg.obj must be the name String. After saving, channelNames is replaced by a new
				// list read from present_items, so it stops being the same object as
				// TabNewsActivity.strList.
				String name = (String) msg.obj;
				if (db2 == null) {
					db2 = new Database2(CursorDSLV.this);
					dbOperation2 = new DatabaseOperation(db2, "present_items");
				}
				ContentValues values2 = new ContentValues();

				values2.put("name", name);
				dbOperation2.save(values2);
				channelNames = dbOperation2.find(new String[] { "name" }, null,
						null, CursorDSLV.this);
				System.out.println("//////////////////////save name>>>" + name);
				isHasChange = true;
				break;
			// 从named数据库里面除去item,按照id
			case 2:
				// msg.obj is the row position, and indexMap turns it into the name. That name is
				// deleted from present_items and marked isSelected "false" in menu_items, and then
				// the list is read again from the adapter.
				Integer deleteId = (Integer) msg.obj;
				String deleteItem = indexMap.get("" + deleteId);
				if (db2 == null) {
					db2 = new Database2(CursorDSLV.this);
					dbOperation2 = new DatabaseOperation(db2, "present_items");
				}
				System.out.println("//////>>>deleteItem=" + deleteItem
						+ "/////////>>delete id =" + (deleteId + 1));
				dbOperation2.delete("name=?", new String[] { deleteItem });
				if (db1 == null) {
					db1 = new Database1(CursorDSLV.this);
					dbOperation1 = new DatabaseOperation(db1, "menu_items");
				}
				ContentValues values3 = new ContentValues();
				values3.put("isSelected", "false");
				dbOperation1.update(values3, "name=?", new String[] { deleteItem });
				indexMap = getNewList();
				isHasChange = true;
				break;
			// 按照name删除item
			case 3:
				// Unlike case 2, menu_items is not touched here; SeeSubscriptionActivity updates
				// it itself before sending this message.
				String deleteName = (String) msg.obj;
				if (db2 == null) {
					db2 = new Database2(CursorDSLV.this);
					dbOperation2 = new DatabaseOperation(db2, "present_items");
				}

				System.out.println("///////////////>>deleteName =" + deleteName);
				dbOperation2.delete("name=?", new String[] { deleteName });
				channelNames = dbOperation2.find(new String[] { "name" }, null,
						null, CursorDSLV.this);
				isHasChange = true;
				break;
			// 返回事件处理，刷新添加界面列表
			case 4:
				// Reloads menu_items so changes made in SeeSubscriptionActivity show in the add
				// list.
				listItemAdapter = new ListViewBaseAdapter(getAllItems(),
						CursorDSLV.this);
				listEditItems.setAdapter(listItemAdapter);

				break;

			}
		}
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// 回到changed news界面，同时返回资讯列表记录添加item顺序名称到strlist里面
			case R.id.back_to_news:
				// finish() does not stop this method, so the steps below still run.
				CursorDSLV.this.setResult(RESULT_OK);
				CursorDSLV.this.finish();
				// Hands the current list, possibly reloaded by case 1 or 3, back to the news
				// screen.
				TabNewsActivity.strList = channelNames;
				if (isHasChange == true) {
					// The news screen's handler is told to refresh only if at least one handler
					// case ran.
					MyApp.getHandler().sendEmptyMessage(3);
				}
				overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
				break;

			// 准备将列表设置为可编辑模式，
			case R.id.edit_subscription:
				// The drag-sort adapter and view are set up once. Later edit clicks only reload
				// the cursor from channelNames.
				if (isFirst) {
					String[] cols = new String[] { "name" };
					int[] ids = new int[] { R.id.text };
					// The cursor starts as null; setCursor supplies the real one just below.
					adapter = new MAdapter(CursorDSLV.this,
							R.layout.list_item_click_remove, null, cols, ids, 0);
					dslv = (DragSortListView) findViewById(android.R.id.list);
					dslv.setAdapter(adapter);
					isFirst = false;
				}
				// Each edit click rebuilds the cursor from channelNames, so adds and deletes made
				// in add mode appear.
				setCursor();
				listEditItems.setVisibility(View.INVISIBLE);
				dslv.setVisibility(View.VISIBLE);
				butAdd.setEnabled(true);
				butEdit.setEnabled(false);
				break;

			// 准备将列表设置为添加item模式
			case R.id.Add_subscription:
				listEditItems.setVisibility(View.VISIBLE);
				dslv.setVisibility(View.INVISIBLE);
				// The list is rebuilt from the database on each click rather than reused, so
				// isSelected changes show.
				listItemAdapter = new ListViewBaseAdapter(getAllItems(),
						CursorDSLV.this);
				listEditItems.setAdapter(listItemAdapter);
				butAdd.setEnabled(false);
				butEdit.setEnabled(true);
				break;
			}

		}
	};
}
