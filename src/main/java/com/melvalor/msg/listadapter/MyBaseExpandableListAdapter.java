/*
 * Base class for expandable list adapters. It inflates a fresh group or child row on every call
 * and passes it to the subclass hooks, which fill it in. Subclasses supply the counts and the
 * operations that create, rename and delete groups. Groups and children are identified only by
 * position: getGroup and getChild return the position itself, and the ids equal the positions.
 */
package com.melvalor.msg.listadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

import com.melvalor.msg.R;

/**
 * 分组列表适配器的基类：为每个分组行和子行加载默认布局，再交给子类填写内容
 */
public abstract class MyBaseExpandableListAdapter extends BaseExpandableListAdapter {
    protected Context mContext;
    protected LayoutInflater mInflater;

    public MyBaseExpandableListAdapter(Context ctx) {
        mContext = ctx;
        mInflater = LayoutInflater.from(ctx);
    }

    /**
     * 填写分组行：group_name_text、group_right_text、group_indicater_img
     */
    public abstract View myGetGroupView(int groupPosition, View groupView);

    /**
     * 填写子行：row_msg_name、comment_tip(默认隐藏)；可返回另一个视图
     */
    public abstract View myGetChildView(int groupPosition, int childPosition, View childView);

    public abstract void newGroup(String name);

    public abstract void renameGroup(String name, int position);

    public abstract void deleteGroup(int position);

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the boxed position, not a data object. Callers must look up the real data in the
        // subclass themselves.
        return groupPosition;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * Ids are positions, and these shift when a group is added or deleted, so they cannot be
     * stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // 每次重新加载行布局，子类修改过的颜色、可见性不会残留到别的行
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // convertView is ignored. Passing parent with attachToRoot false gives the row the correct
        // layout params without adding it to the list.
        View view = mInflater.inflate(R.layout.row_explist_group, parent, false);
        return myGetGroupView(groupPosition, view);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        View view = mInflater.inflate(R.layout.row_explist_child, parent, false);
        // Whatever view the subclass returns is what the list shows.
        return myGetChildView(groupPosition, childPosition, view);
    }
}
