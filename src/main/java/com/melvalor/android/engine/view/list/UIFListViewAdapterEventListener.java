/*
 * Receives a row view and an application-defined command for it.
 */
package com.melvalor.android.engine.view.list;

import android.view.View;

/**
 * 列表行事件的监听器，事件代码由应用定义
 */
public interface UIFListViewAdapterEventListener
{
	void onListRowEvent(View in_Row, int in_Command);
}
