/*
 * Base adapter for the app's lists that fixes the layout of separator rows; subclasses supply the
 * rows, and an optional event listener passes through to UIFListViewAdapter.
 */
package com.melvalor.msg.view;

import android.view.LayoutInflater;

import com.melvalor.android.engine.view.list.UIFListViewAdapter;
import com.melvalor.android.engine.view.list.UIFListViewAdapterEventListener;
import com.melvalor.msg.R;

/**
 * 应用的列表适配器：行事件交给adapterListener，默认使用seperator_row_view作分隔行
 */
public abstract class MyListViewAdapter extends UIFListViewAdapter {
    public MyListViewAdapter(LayoutInflater inf) {
        super(inf);
    }

    public MyListViewAdapter(LayoutInflater inf, UIFListViewAdapterEventListener listener) {
        super(inf, listener);
    }

    @Override
    public int getSeperatorLayout() {
        return R.layout.seperator_row_view;
    }
}
