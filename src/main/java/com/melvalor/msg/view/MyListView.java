/*
 * List view for the app's pages with no behaviour of its own; both constructors pass everything to
 * UIFListView, and the second also forwards ifMoreSign.
 */
package com.melvalor.msg.view;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.android.engine.view.list.UIFListViewAdapter;

/**
 * 应用的列表视图，行为与UIFListView相同
 */
public class MyListView extends UIFListView {

    public MyListView(ScrollView scrollView, ViewGroup parentView, UIFListViewAdapter adapter, LayoutInflater inf) {
        super(scrollView, parentView, adapter, inf);
    }

    public MyListView(ScrollView scrollView, ViewGroup parentView, UIFListViewAdapter adapter, LayoutInflater inf,
            boolean ifMoreSign) {
        super(scrollView, parentView, adapter, inf, ifMoreSign);
    }
}
