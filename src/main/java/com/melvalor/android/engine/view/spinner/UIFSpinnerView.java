/*
 * Spinner over a private copy of an item list, shown with the platform's simple spinner layouts;
 * setData selects an item by equals, and getData returns the selected item.
 */
package com.melvalor.android.engine.view.spinner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉选择框，选项以toString()显示
 */
public class UIFSpinnerView extends Spinner
{
	private List m_items = new ArrayList();

	public UIFSpinnerView(Context in_Context, AttributeSet in_Attrs)
	{
		super(in_Context, in_Attrs);
	}

	public void setDataList(List in_Items, LayoutInflater in_Inflater)
	{
		// Because the list is copied, later changes to the caller's list neither appear in the
		// spinner nor disturb the adapter; null becomes an empty list.
		m_items = (in_Items == null) ? new ArrayList() : new ArrayList(in_Items);
		ArrayAdapter adapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, m_items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		setAdapter(adapter);
	}

	/** 按equals选中一项 */
	public void setData(Object in_Selected)
	{
		int pos = m_items.indexOf(in_Selected);
		// An item that is not in the list leaves the selection unchanged.
		if (pos >= 0)
		{
			setSelection(pos);
		}
	}

	/** 当前选中项，没有时为null */
	public Object getData()
	{
		return getSelectedItem();
	}
}
