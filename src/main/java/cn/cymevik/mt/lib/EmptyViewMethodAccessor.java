package cn.cymevik.mt.lib;

import android.view.View;

/**
 * 空视图设置接口
 * 
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Sets the view to show if the adapter is empty
	 */
	public void setEmptyView(View emptyView);

	/**
	 * Sets the empty view internally
	 */
	public void setEmptyViewInternal(View emptyView);

}
