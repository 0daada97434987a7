/*
 * Lays out adapter rows inside a LinearLayout. Child 0 is the pull-to-refresh header, rows start
 * at index 1, and a load-more view comes last. setAdapter registers a data observer and posts
 * message 4, carrying this layout, to the shared AddViewHandler. bindLinearLayout adds rows
 * starting from position zero, while addNews appends only the rows past rowCount. When the data
 * changes, the observer rebinds the shown rows in place by passing the existing children back to
 * getView.
 */
package cn.cymevik.mt.lib;

import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

/**
 * 代替ListView的LinearLayout：第0个子View是下拉刷新头，其后是列表项，最后是“加载更多”
 */
public class LinearLayoutForListView extends LinearLayout {

	/**
	 * This field is static, so it holds the context of the most recently constructed layout and is
	 * shared by every instance.
	 */
	private static Context mContext;
	private BaseAdapter adapter;
	private View.OnClickListener onClickListener;
	private Handler addViewHandler;
	// 已显示的列表项数
	private int rowCount;

	// 数据变化时（如评论数到达）重新绑定已显示的列表项
	private DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Row i sits at child i + 1 because child 0 is the header.
			for (int i = 0; i < rowCount; i++) {
				// 焦点页的幻灯图行（无tag）不是列表项，不重新绑定
				if (getChildAt(i + 1).getTag() != null)
					adapter.getView(i, getChildAt(i + 1), LinearLayoutForListView.this);
			}
		}
	};

	public LinearLayoutForListView(Context context) {
		super(context);
		mContext = context;
		// 在UI线程中创建
		addViewHandler = AddViewHandler.getAddViewHandlerInstance();
	}

	public static Context getmContext() {
		return mContext;
	}

	public Handler getAddViewHandler() {
		return addViewHandler;
	}

	public void setLinearLayoutOnclickLinstener(View.OnClickListener onClickListener) {
		this.onClickListener = onClickListener;
	}

	public void setAdapter(BaseAdapter adapter) {
		if (this.adapter != adapter) {
			if (this.adapter != null)
				this.adapter.unregisterDataSetObserver(observer);
			adapter.registerDataSetObserver(observer);
			this.adapter = adapter;
		}
		// The message is posted even when the adapter is unchanged, so each call to setAdapter
		// posts message 4 again.
		addViewHandler.sendMessage(addViewHandler.obtainMessage(4, this));
	}

	/**
	 * 从第1个位置起添加列表项
	 */
	public void bindLinearLayout() {
		// Restarting from position 0 makes addNews add every adapter row after the header.
		rowCount = 0;
		addNews();
	}

	/**
	 * 在“加载更多”之前添加未显示的列表项
	 */
	public void addNews() {
		int count = adapter.getCount();
		for (; rowCount < count; rowCount++) {
			View row = adapter.getView(rowCount, null, this);
			// 焦点页的幻灯图行（无tag）不是列表项，不响应列表项点击
			if (row.getTag() != null)
				row.setOnClickListener(onClickListener);
			// Inserting at rowCount + 1 keeps new rows ahead of the load-more view: with 10 rows
			// shown, row 10 goes in as child 11.
			addView(row, rowCount + 1);
		}
	}
}
