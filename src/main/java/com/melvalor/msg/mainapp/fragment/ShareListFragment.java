/*
 * Shows the user's shares as a scrollable list, loaded from ShareManager each time the view is
 * created, with one row built per ShareEntity by the inner adapter. The list view object is kept
 * on the fragment, so a later view creation rebinds it to the new containers instead of building a
 * new one. Command names are resolved once in the constructor and reused for the page menu, the
 * item menu and the row buttons. Deleting a share runs through the async task manager with this
 * fragment as the action: doAsyncTask calls the manager for a task id, and doUpdateWindow reacts
 * to the returned service data for the same id.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.system.MsgBodyWithTopBottomFragment;
import com.melvalor.msg.util.Utility;
import com.melvalor.msg.view.MyListView;
import com.melvalor.msg.view.MyListViewAdapter;

import java.util.List;

/**
 * 转发列表展现界面
 */
public class ShareListFragment extends MsgBodyWithTopBottomFragment implements UIFAsyncTaskAction {

    /**
     * Task ids that doAsyncTask and doUpdateWindow switch on; TASK_MOVETO_MSG expects datas as
     * {ShareEntity, String, MsgGroupEntity}, in that order.
     */
    public static final int TASK_DELETE_SHARE = 101;
    public static final int TASK_MOVETO_MSG   = 102;

    /**
     * Stays null until the first myOnCreateView, which always sets it; myOnStop and doUpdateWindow
     * call it without a null check, so they rely on that call having happened.
     */
    UIFListView             m_shareListView   = null;

    /**
     * Package-qualified command names, compared with equals in onContextMenuTaskCommand and looked
     * up in the command manager for the menus.
     */
    String                  m_command_forwards, m_command_deletes, m_command_view;
    String                  m_command_msg, m_command_delete, m_command_forward, m_command_comment, m_command_preview,
            m_command_newcontact;

    /**
     * 构造函数
     * 
     * @param app ：应用
     * @param cmd ：指令
     */
    public ShareListFragment(UIFCommand cmd, UIFApplicationActivity app) {
        super(cmd, app);
        m_command_forwards = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_SHARE_SHARE_FORWARDS");
        m_command_deletes = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_SHARE_SHARE_DELETES");
        m_command_view = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_SHARE_SHARE_VIEW");
        m_command_msg = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_SHARE_SHARE_MSG");
        m_command_delete = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_SHARE_SHARE_DELETE");
        m_command_forward = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_SHARE_SHARE_FORWARD");
        m_command_comment = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_SHARE_SHARE_COMMENT");
        m_command_preview = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_SHARE_SHARE_PREVIEW");
        // Uses a contact-group command key, not a share one, but qualifies it with the same
        // current package.
        m_command_newcontact = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_CONTACT_GROUP_NEWCONTACT");
    }

    @Override
    protected View myOnCreateView(LayoutInflater inf, ViewGroup container, Bundle b) {
        // The super call comes first, and its view is what this method returns; the lookups below
        // use ids from the layout that getLayoutId names.
        View ret = super.myOnCreateView(inf, container, b);
        // 加载页面对象
        // =================================
        ViewGroup view_body_list = (ViewGroup) findViewById(R.id.view_body_list);
        ScrollView view_body_list_scroll = (ScrollView) findViewById(R.id.view_body_list_scroll);
        // 获取初始数据
        List<ShareEntity> shares = (List<ShareEntity>) ShareManager.getInstance().getAllShares().getData();
        // On a first creation the adapter and list are built; on later creations the same list
        // object is moved onto the new scroll view and container, together with the fresh data.
        if (m_shareListView == null) {
            // 初始化列表界面
            MyShareListViewAdapter adapter = new MyShareListViewAdapter(inf);
            m_shareListView = new MyListView(view_body_list_scroll, view_body_list, adapter, inf);
            m_shareListView.setDatas(shares);
        } else {
            // 交换界面
            m_shareListView.restoreListView(view_body_list_scroll, view_body_list, shares);
        }
        return ret;
    }

    @Override
    protected void myOnStop() {
        // 更新显示状态
        m_shareListView.calScrollCurrentStatus();
    }

    @Override
    public void onContextMenuTaskCommand(String command, Object data) {
        // The item data is cast to ShareEntity. Only the single-item delete command is handled
        // here; any other command does nothing in this method.
        final ShareEntity share = (ShareEntity) data;
        if (m_command_delete.equals(command)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            // Confirmation text is the resource string, a full-width colon, the share title and a
            // question mark, e.g. "…：Trip photos?".
            builder.setMessage(
                    this.getStringById(R.string.dialog_confirm_message_deletshare) + "：" + share.title + "?")
                    .setCancelable(false)
                    .setPositiveButton(this.getStringById(R.string.dialog_confirm_yes),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // 执行删除转发操作
                                    // =================================
                                    ShareListFragment.this.getAsyncTaskManager().execute(TASK_DELETE_SHARE,
                                            ShareListFragment.this.getStringById(
                                                    R.string.message_operation_delete_share), new Object[] { share },
                                            ShareListFragment.this);
                                }
                            })
                    .setNegativeButton(R.string.dialog_confirm_no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Declining only closes the dialog; the share is untouched.
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public UIFCommand[] getPageContext() {
        // Page menu: forward many and delete many.
        return new UIFCommand[] { getCommandManager().getCommand(m_command_forwards),
                getCommandManager().getCommand(m_command_deletes) };
    }

    @Override
    public UIFCommand[] getItemContext(View data) {
        // The row view is ignored, so every row gets the same five commands.
        return new UIFCommand[] { getCommandManager().getCommand(m_command_view),
                getCommandManager().getCommand(m_command_msg), getCommandManager().getCommand(m_command_delete),
                getCommandManager().getCommand(m_command_forward), getCommandManager().getCommand(m_command_comment) };
    }

    @Override
    public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
        UIFServiceData ret = null;
        // An unknown task id leaves ret null.
        switch (taskId) {
            case TASK_DELETE_SHARE:
                // doUpdateWindow passes this result's data to removeData, so it is expected to
                // identify the removed share.
                ret = ShareManager.getInstance().removeShare((ShareEntity) datas[0]);
                break;
            case TASK_MOVETO_MSG:
                ret = MsgManager.getInstance().saveShareAsMsg((ShareEntity) datas[0], (String) datas[1],
                        (MsgGroupEntity) datas[2]);
                break;
        }
        return ret;
    }

    @Override
    public void doUpdateWindow(UIFServiceData data, int taskId) {
        switch (taskId) {
            case TASK_DELETE_SHARE:
                // On success the share is removed from the list on screen; otherwise the service
                // message is shown and the row stays.
                if (UIFErrorManager.isSuccess(data)) {
                    // 更新界面
                    m_shareListView.removeData(data.getData());
                } else {
                    // 显示警告消息
                    this.getMessageManager().showMessage(data.getMessage());
                }
                break;
            case TASK_MOVETO_MSG:
                // A successful move changes nothing in this list; only a failure is reported.
                if (!UIFErrorManager.isSuccess(data)) {
                    // 显示警告消息
                    this.getMessageManager().showMessage(data.getMessage());
                }
                break;
        }
    }

    @Override
    public void cancelTask() {
    }

    /**
     * Builds one row per ShareEntity: title, sender name, time and read icon, plus preview,
     * context-menu and add-contact buttons.
     */
    protected class MyShareListViewAdapter extends MyListViewAdapter {
        public MyShareListViewAdapter(LayoutInflater inf) {
            super(inf);
        }

        @Override
        public ViewGroup inflate(Object m) {

            // ShareEntity:share
            final ShareEntity share = (ShareEntity) m;

            // ViewGroup:row
            ViewGroup row = (ViewGroup) this.inflater.inflate(R.layout.row_share_show, null);

            // TextView:title
            TextView c = (TextView) row.findViewById(R.id.view_body_row_info);
            c.setText(share.title);
            // The share is stored as a tag on each clickable view so the handlers below can
            // recover it from the clicked view.
            c.setTag(share);

            // ImageButton:share
            View s = row.findViewById(R.id.view_body_row_share);
            s.setTag(share);
            s.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 执行预览操作
                    ShareListFragment.this.getCommandTransferManager().command(m_command_preview, v.getTag());
                }
            });

            // Button:context
            View b = row.findViewById(R.id.view_body_row_context);
            b.setTag(share);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 显示单体上下文菜单
                    ShareListFragment.this.showItemContextMenu(v);
                }
            });

            // TextView:name
            TextView d = (TextView) row.findViewById(R.id.view_body_row_name);
            // The shown name comes from opMaster, while the add-contact check below reads master.
            d.setText(Utility.getUserShownName(share.opMaster));

            // Button:add
            View g = row.findViewById(R.id.view_body_row_add);
            g.setTag(share);
            g.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    // 执行新建联系人操作
                    ShareListFragment.this.getCommandTransferManager().command(m_command_newcontact, arg0.getTag());
                }
            });

            // 添加按钮可用性判断
            if (share.master.m_inKaoke || share.master.m_lastName.equals("")) {
                g.setVisibility(View.GONE);
            } else {
                g.setVisibility(View.VISIBLE);
            }

            // TextView:time
            TextView f = (TextView) row.findViewById(R.id.view_body_row_time);
            f.setText(share.getCtimeShow());

            // imageView:share
            ImageView imageView = (ImageView) row.findViewById(R.id.view_body_row_shareimage);
            // Read shares get the read icon, unread ones the plain share icon.
            if (share.isRead()) {
                imageView.setImageResource(R.drawable.body_msg_list_share_read);
            } else {
                imageView.setImageResource(R.drawable.body_msg_list_share);
            }

            // 返回
            return row;
        }
    }

    @Override
    protected int getLayoutId() {
        // This layout must contain view_body_list and view_body_list_scroll, which myOnCreateView
        // casts to ViewGroup and ScrollView.
        return R.layout.fragment_main_sharelist;
    }
}
