/*
 * Is told the row view and its new checked state.
 */
package com.melvalor.android.engine.view.list;

import android.view.View;

/**
 * 列表行选中状态改变的监听器，view是行视图
 */
public interface UIFListViewOnCheckedChangeListener
{
	void onCheckedChanged(View view, boolean isChecked);
}
