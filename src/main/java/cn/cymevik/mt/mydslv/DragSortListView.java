/*
 * A ListView whose rows can be reordered by dragging a drag_handle view, or removed by tapping a
 * click_remove view. On ACTION_DOWN over either view, onInterceptTouchEvent claims the gesture and
 * records the row, the start y and the row view. onTouchEvent then slides that view with the
 * finger. On release it calls move or remove on the SimpleDragSortCursorAdapter and sends a
 * message to MyApp's order handler. The adapter must be a SimpleDragSortCursorAdapter.
 */
package cn.cymevik.mt.mydslv;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import cn.cymevik.mt.R;
import cn.cymevik.mt.lib.MyApp;

/**
 * 按住drag_handle拖动排序，点击click_remove删除；改动后通知排序handler
 */
public class DragSortListView extends ListView {
	// 按下的行，-1表示没有拖动或删除
	private int mFrom = -1;
	private boolean mRemove;
	private View mDragView;
	private int mDownY;

	public DragSortListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// 判断(x,y)是否落在position行中id对应的控件上
	private boolean isOn(int position, int id, int x, int y) {
		// An off-screen row, or INVALID_POSITION, gives no child and so returns false. The target
		// view's bounds are converted into this list's coordinates so they can be compared with
		// the touch point.
		View row = getChildAt(position - getFirstVisiblePosition());
		View v = row == null ? null : row.findViewById(id);
		if (v == null || v.getVisibility() != View.VISIBLE) {
			return false;
		}
		Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
		offsetDescendantRectToMyCoords(v, r);
		return r.contains(x, y);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX(), y = (int) ev.getY();
			int position = pointToPosition(x, y);
			// The remove check comes first, so a touch on click_remove counts as a remove even if
			// it also lies on drag_handle.
			mRemove = isOn(position, R.id.click_remove, x, y);
			if (mRemove || isOn(position, R.id.drag_handle, x, y)) {
				mFrom = position;
				mDownY = y;
				mDragView = getChildAt(position - getFirstVisiblePosition());
				// Returning true sends the rest of the gesture to onTouchEvent.
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mFrom < 0) {
			return super.onTouchEvent(ev);
		}
		int x = (int) ev.getX(), y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (!mRemove) {
				// Only the pressed row's view is shifted; the adapter order stays the same until
				// release. For example, a down at y=200 followed by a move to y=260 shifts the row
				// 60 px down.
				mDragView.setTranslationY(y - mDownY);
			}
			break;
		case MotionEvent.ACTION_UP:
			mDragView.setTranslationY(0);
			SimpleDragSortCursorAdapter adapter = (SimpleDragSortCursorAdapter) getAdapter();
			if (mRemove) {
				// The remove happens only if the finger is lifted while still on the same row's
				// click_remove view. The message sent has what 2 and the removed position as obj.
				if (isOn(mFrom, R.id.click_remove, x, y)) {
					adapter.remove(mFrom);
					MyApp.getOrderHandler().obtainMessage(2, mFrom).sendToTarget();
				}
			} else {
				int to = pointToPosition(x, y);
				// Releasing outside any row, or on the starting row, changes nothing. Otherwise
				// the row moves to the position under the finger and what 0 is sent.
				if (to != INVALID_POSITION && to != mFrom) {
					adapter.move(mFrom, to);
					MyApp.getOrderHandler().sendEmptyMessage(0);
				}
			}
			// The reset hands later touches back to the normal list handling.
			mFrom = -1;
			break;
		case MotionEvent.ACTION_CANCEL:
			mDragView.setTranslationY(0);
			mFrom = -1;
			break;
		}
		return true;
	}
}
