/*
 * Shows the content of one subscription and lets the user subscribe to it or unsubscribe from it.
 * The url, name and isSelected values come in as intent extras. The content view is added on the
 * UI thread through a handler post started from a background thread. The button writes the new
 * isSelected value into menu_items and then sends message 1 (add) or 3 (delete by name) to
 * CursorDSLV's ChangerOrderHandler, fetched from MyApp. Leaving through the back key or the back
 * button sends message 4 so that screen reloads its add list.
 */
package cn.cymevik.mt.subscription;

import android.app.ActivityGroup;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.cymevik.mt.DaoImpl.Database1;
import cn.cymevik.mt.DaoImpl.DatabaseOperation;
import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyApp;
import cn.cymevik.mt.news.NewsBodyView;
import cn.cymevik.mt.util.CommonFunction;

public class SeeSubscriptionActivity extends ActivityGroup {
	private Intent intent;
	private TextView showTitie;
	private LinearLayout addContentLayout;
	private ImageButton back;
	private String newUrl, titleName, isSelected;
	/**
	 * Created on the UI thread by the field initializer, so posted runnables run on the UI thread.
	 */
	private Handler handler = new Handler();
	private Button addOrDelete;
	private boolean isAdd;

	// 第一个数据库1，表menu_items,表示设为的偏好数据库
	private Database1 db1;
	private DatabaseOperation dbOperation1;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.see_sub_layout);
		CommonFunction.showProgress(this, false);
		addContentLayout = (LinearLayout) findViewById(R.id.sub_see);
		back = (ImageButton) findViewById(R.id.sub_add_back);
		addOrDelete = (Button) findViewById(R.id.addOrDelete);
		back.setOnClickListener(clickListener);
		addOrDelete.setOnClickListener(clickListener);

		intent = getIntent();
		newUrl = intent.getStringExtra("url");
		titleName = intent.getStringExtra("name");
		isSelected = intent.getStringExtra("isSelected");
		// The thread only posts run, and the NewsBodyView itself is built on the UI thread.
		new Thread() {
			@Override
			public void run() {
				handler.post(run);
			}
		}.start();

		// The extra must be present, because equals is called on it; "true" means already
		// subscribed, so the button offers delete.
		if (isSelected.equals("true")) {
			isAdd = false;
			addOrDelete.setText(R.string.sub_delete);
		} else {
			isAdd = true;
			addOrDelete.setText(R.string.sub_add);
		}
		showTitie = (TextView) findViewById(R.id.sub_title);
		showTitie.setText(titleName);

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	private Runnable run = new Runnable() {

		@Override
		public void run() {
			// Inserted at index 0 so it sits before any other children of the layout.
			addContentLayout.addView(new NewsBodyView(SeeSubscriptionActivity.this,
					newUrl, 23), 0);
		}
	};

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Acting only on ACTION_DOWN keeps one press from calling returnBack twice; the event
			// is still passed on to super.
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				returnBack();
			}
		}
		return super.dispatchKeyEvent(event);
	}

	// 点击操作
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (v.getId() == R.id.sub_add_back) {
				returnBack();
			} else {
				if (db1 == null) {
					db1 = new Database1(SeeSubscriptionActivity.this);
					dbOperation1 = new DatabaseOperation(db1,
							"menu_items");
				}
				ContentValues value = new ContentValues();
				// Stored as the string "true" or "false", the same form CursorDSLV case 2 writes.
				value.put("isSelected", String.valueOf(isAdd));
				dbOperation1.update(value, "name=?", new String[] { titleName });

				CursorDSLV.ChangerOrderHandler handler = MyApp.getOrderHandler();
				// After each send, isAdd and the label are flipped so the next click does the
				// opposite.
				if (isAdd == true) {
					Message msg = handler.obtainMessage(1, titleName);
					handler.sendMessage(msg);
					isAdd = false;
					addOrDelete.setText(R.string.sub_delete);
				} else {
					Message msg = handler.obtainMessage(3, titleName);
					handler.sendMessage(msg);
					addOrDelete.setText(R.string.sub_add);
					isAdd = true;
				}

			}

		}
	};

	// 返回操作处理
	private void returnBack() {
		// Sent before finishing so the list screen reloads menu_items with the new selection.
		MyApp.getOrderHandler().sendEmptyMessage(4);
		this.setResult(RESULT_OK);
		SeeSubscriptionActivity.this.finish();
		overridePendingTransition(R.anim.in_from_left, R.anim.out_to_right);
		this.setResult(RESULT_CANCELED);
	}

}
