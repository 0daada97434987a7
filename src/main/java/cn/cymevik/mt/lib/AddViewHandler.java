/*
 * Singleton Handler that turns message codes into LinearLayoutForListView actions: 4 binds the
 * layout, 5 adds news, and 6 shows a load-failure toast using that class's stored context. Other
 * codes do nothing.
 */
package cn.cymevik.mt.lib;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import cn.cymevik.mt.R;

/**
 * 为新闻布局添加视图
 */
class AddViewHandler extends Handler {

	private static AddViewHandler handler;

	public static AddViewHandler getAddViewHandlerInstance() {
		// Created lazily without locking, and bound to the looper of the first caller's thread.
		if (handler == null) {
			handler = new AddViewHandler();
		}
		return handler;
	}

	@Override
	public void dispatchMessage(Message msg) {
		super.dispatchMessage(msg);
		switch (msg.what) {
		case 4:
			((LinearLayoutForListView) msg.obj).bindLinearLayout();
			break;
		case 5:
			((LinearLayoutForListView) msg.obj).addNews();
			break;
		case 6:
			Toast.makeText(LinearLayoutForListView.getmContext(), R.string.load_fiel_prompt, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}

}
