/*
 * Renders each ShareEntity in the share history as a row. Both buttons go through bindButton,
 * which stores the share in the view's tag and reports the button's command to the adapter
 * listener. The add-contact button is hidden when the recipient cannot be added.
 */
package com.melvalor.msg.listadapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvalor.android.engine.view.list.UIFListViewAdapterEventListener;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.BusinessEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.util.Utility;
import com.melvalor.msg.view.MyListViewAdapter;

/**
 * 分享历史列表：每行显示一个ShareEntity的分享对象、分享时间和阅读时间；
 * 删除按钮发出COMMAND_DELETE，加为联系人按钮发出COMMAND_NEWCONTACT，按钮的tag均为该分享
 */
public class ShareHistoryListAdapter extends MyListViewAdapter {
    /**
     * The command codes only need to differ from each other. A listener tells the two buttons
     * apart by this value.
     */
    public static final int COMMAND_DELETE = 1;
    public static final int COMMAND_NEWCONTACT = 2;

    public ShareHistoryListAdapter(LayoutInflater inf, UIFListViewAdapterEventListener listener) {
        super(inf, listener);
    }

    @Override
    public ViewGroup inflate(Object data) {
        ShareEntity share = (ShareEntity) data;
        ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_share_history, null);
        ((TextView) row.findViewById(R.id.row_share_history_name)).setText(Utility.getUserShownName(share.shareMaster));
        ((TextView) row.findViewById(R.id.row_share_history_phone)).setText(share.shareMaster.m_lastName);
        ((TextView) row.findViewById(R.id.row_share_history_share_time)).setText("分享： " + share.getCtimeShow());
        TextView read = (TextView) row.findViewById(R.id.row_share_history_read_time);
        // A share with no read time shows a fixed "unread" label instead of a formatted time.
        if (BusinessEntity.isNull(share.getReadTimeValue())) {
            read.setText("阅读： 未阅读");
        } else {
            read.setText("阅读： " + share.getReadTimeShow());
        }
        bindButton(row.findViewById(R.id.row_share_history_delete), share, COMMAND_DELETE);
        View add = row.findViewById(R.id.row_share_history_add);
        // The listener is bound before the visibility check, but a button set to GONE cannot be
        // clicked.
        bindButton(add, share, COMMAND_NEWCONTACT);
        // 分享对象已是联系人或没有号码时不能添加
        if (share.shareMaster.m_inKaoke || BusinessEntity.isNull(share.shareMaster.m_lastName)) {
            add.setVisibility(View.GONE);
        }
        return row;
    }

    /**
     * command is final so the anonymous listener can capture it. Each button gets its own listener
     * that carries its own code.
     */
    private void bindButton(View button, ShareEntity share, final int command) {
        button.setTag(share);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapterListener.onListRowEvent(v, command);
            }
        });
    }
}
