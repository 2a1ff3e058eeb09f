/*
 * Base adapter for UIFListView: subclasses inflate rows from items and may override separators,
 * data binding and check support. Check changes go out through fireRowCheckedChanged to the
 * listener set by setOnCheckedChangeListener, and the row event listener is kept in a protected
 * field for subclasses.
 */
package com.melvalor.android.engine.view.list;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;

/**
 * UIFListView的适配器：生成行视图和分隔视图
 */
public abstract class UIFListViewAdapter
{
	protected LayoutInflater inflater = null;
	protected UIFListViewAdapterEventListener adapterListener = null;
	protected UIFListViewOnCheckedChangeListener checkedChangeListener = null;

	public UIFListViewAdapter(LayoutInflater in_Inflater)
	{
		inflater = in_Inflater;
	}

	public UIFListViewAdapter(LayoutInflater in_Inflater, UIFListViewAdapterEventListener in_Listener)
	{
		inflater = in_Inflater;
		adapterListener = in_Listener;
	}

	/** 生成一行 */
	public abstract ViewGroup inflate(Object item);

	/** 分隔行的布局，没有时返回-1 */
	public int getSeperatorLayout()
	{
		return -1;
	}

	public View inflateSeperator()
	{
		// Any layout id above zero counts, so the default -1 means no separator view; the
		// separator is inflated without a parent.
		return (getSeperatorLayout() > 0) ? inflater.inflate(getSeperatorLayout(), null) : null;
	}

	/** 用新数据刷新行 */
	public void setData(View row, Object data)
	{
	}

	/** 从行读出数据 */
	public Object getViewData(ViewGroup row)
	{
		// The default works only when rows carry their data as their tag.
		return row.getTag();
	}

	public void resetViewData(ViewGroup row, Object data)
	{
	}

	public boolean isCheckedable()
	{
		return false;
	}

	public boolean isSingleChecked()
	{
		return false;
	}

	public void setOnCheckedChangeListener(UIFListViewOnCheckedChangeListener listener)
	{
		checkedChangeListener = listener;
	}

	/** 设置行的选中状态，默认行本身可选中时才设置 */
	public void setChecked(View row, boolean checked)
	{
		// Rows that do not implement Checkable are left unchanged unless a subclass overrides this
		// method.
		if (row instanceof Checkable)
		{
			((Checkable) row).setChecked(checked);
		}
	}

	/** 用户改变了行的选中状态时由子类调用，row是行视图 */
	protected void fireRowCheckedChanged(View row, boolean checked)
	{
		if (checkedChangeListener != null)
		{
			checkedChangeListener.onCheckedChanged(row, checked);
		}
	}
}
