/*
 * Builds one row for each selected ContactEntity, showing its title and phone. The delete button
 * does not remove anything itself. It passes the clicked view and COMMAND_DELETE to the adapter
 * listener, which must find the contact in that view's tag.
 */
package com.melvalor.msg.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvalor.android.engine.view.list.UIFListViewAdapterEventListener;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.view.MyListViewAdapter;

/**
 * 已选分享对象列表：每行显示一个ContactEntity，删除按钮发出COMMAND_DELETE事件，按钮的tag为该联系人
 */
public class ContactSelectedListAdapter extends MyListViewAdapter {
    /**
     * Code sent with delete clicks. Listeners compare the command argument against it.
     */
    public static final int COMMAND_DELETE = 500;

    public ContactSelectedListAdapter(LayoutInflater inf, UIFListViewAdapterEventListener listener) {
        super(inf, listener);
    }

    @Override
    public ViewGroup inflate(Object data) {
        ContactEntity contact = (ContactEntity) data;
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_contact_selected, null);
        ((TextView) row.findViewById(R.id.row_contact_selected_name)).setText(contact.title);
        ((TextView) row.findViewById(R.id.row_contact_selected_number)).setText(contact.phone);
        View delete = row.findViewById(R.id.row_contact_selected_delete);
        // onListRowEvent receives only the clicked view and the command, so the contact has to
        // travel in the button's tag.
        delete.setTag(contact);
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapterListener.onListRowEvent(v, COMMAND_DELETE);
            }
        });
        return row;
    }
}
