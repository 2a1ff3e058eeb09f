/*
 * Lists the saved items of one group, with the group title as the list head. The group arrives
 * through setData and survives recreation through saveData and restoreData. Its live getAllMsgs
 * list is read again whenever the view is rebuilt. Tapping a row opens the preview command, and
 * each row's context button and the page menu offer command sets whose full names are resolved
 * once in the constructor. Deleting asks for confirmation, removes the item on a background task
 * and drops the returned entry from the list.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.system.MsgBodyWithTopBottomFragment;
import com.melvalor.msg.view.MyListView;
import com.melvalor.msg.view.MyListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个分组里的收藏列表：数据为MsgGroupEntity。点击收藏打开概览；
 * 单体上下文菜单：概览、全屏、分享、评论、删除；页面上下文菜单：移动收藏、批量删除。
 */
public class MsgGroupMsgListFragment extends MsgBodyWithTopBottomFragment implements UIFAsyncTaskAction {
	public static final int TASK_DELETE = 100;

	/**
	 * Set by setData or restoreData before the view is created; myOnCreateView reads its title and
	 * items directly.
	 */
	MsgGroupEntity m_group = null;
	UIFListView m_listView = null;

	/**
	 * Fully qualified command names for the per-item menu; they are compared with incoming command
	 * strings and looked up in the command manager.
	 */
	String m_command_preview, m_command_view, m_command_share, m_command_comment, m_command_delete;
	/**
	 * Page-menu commands for moving items to another group and for batch deletion.
	 */
	String m_command_regroup, m_command_deletes;

	public MsgGroupMsgListFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
		m_command_preview = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_MSG_PREVIEW");
		m_command_view = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_MSG_VIEW");
		m_command_share = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_MSG_SHARE");
		m_command_comment = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_MSG_COMMENT");
		m_command_delete = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_MSG_DELETE");
		m_command_regroup = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_GROUP_REGROUPMSG");
		m_command_deletes = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_GROUP_DELETEMSGS");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_list;
	}

	@Override
	protected View myOnCreateView(LayoutInflater inf, ViewGroup container, Bundle b) {
		View view = super.myOnCreateView(inf, container, b);
		ViewGroup list = (ViewGroup) view.findViewById(R.id.view_body_list);
		ScrollView scroll = (ScrollView) view.findViewById(R.id.view_body_list_scroll);
		TextView head = (TextView) view.findViewById(R.id.view_body_list_head);
		head.setVisibility(View.VISIBLE);
		head.setText(m_group.getTitle());
		// 分组的收藏列表是实时的，返回本页面时按它重建，删除或移动的收藏不再显示
		if (m_listView == null) {
			m_listView = new MyListView(scroll, list, new MsgRowAdapter(inf), inf);
			m_listView.setDatas(m_group.getAllMsgs());
		} else {
			m_listView.restoreListView(scroll, list, m_group.getAllMsgs());
		}
		return view;
	}

	@Override
	protected void myOnStop() {
		super.myOnStop();
		if (m_listView != null) {
			// Records the current scroll state while the list still exists, before the view is
			// torn down.
			m_listView.calScrollCurrentStatus();
		}
	}

	@Override
	public void setData(String command, Object data) {
		super.setData(command, data);
		// Data that does not convert to a group leaves the current group unchanged, so a command
		// carrying other data cannot clear it.
		MsgGroupEntity group = MsgGroupEntity.toGroupEntity(data);
		if (group != null) {
			m_group = group;
		}
	}

	@Override
	public Object getData(String command) {
		// The command name is ignored; the same group is returned for every command.
		return m_group;
	}

	@Override
	public List saveData() {
		List out = new ArrayList();
		// The group is the only stored element; restoreData reads it back from index 0.
		out.add(m_group);
		return out;
	}

	@Override
	public void restoreData(List storage) {
		// A null or empty list keeps whatever group is already set.
		if (storage != null && storage.size() > 0) {
			m_group = (MsgGroupEntity) storage.get(0);
		}
	}

	@Override
	public UIFCommand[] getPageContext() {
		return new UIFCommand[] { getCommandManager().getCommand(m_command_regroup),
				getCommandManager().getCommand(m_command_deletes) };
	}

	@Override
	public UIFCommand[] getItemContext(View view) {
		// The view argument is not used; every row offers the same five commands.
		return new UIFCommand[] { getCommandManager().getCommand(m_command_preview),
				getCommandManager().getCommand(m_command_view), getCommandManager().getCommand(m_command_share),
				getCommandManager().getCommand(m_command_comment), getCommandManager().getCommand(m_command_delete) };
	}

	@Override
	public void onContextMenuTaskCommand(String command, Object data) {
		// Only deletion is handled here; other menu commands get no action from this method.
		if (m_command_delete.equals(command)) {
			final MsgEntity msg = (MsgEntity) data;
			new AlertDialog.Builder(getActivity())
					.setMessage(getStringById(R.string.dialog_confirm_message_delete) + "\"" + msg.title + "\"收藏?")
					.setCancelable(false)
					.setPositiveButton(getStringById(R.string.dialog_confirm_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The entity is captured by the dialog listener and passed as the only
							// task argument.
							getAsyncTaskManager().execute(TASK_DELETE, getStringById(R.string.message_operation_delete),
									new Object[] { msg }, MsgGroupMsgListFragment.this);
						}
					}).setNegativeButton(getStringById(R.string.dialog_confirm_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create().show();
		}
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		if (taskId == TASK_DELETE) {
			// Runs on the background task; datas[0] is the entity from the confirmed dialog.
			return MsgManager.getInstance().removeMsg((MsgEntity) datas[0]);
		}
		return null;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (taskId == TASK_DELETE) {
			if (UIFErrorManager.isSuccess(data)) {
				// Removes the object carried in the service result, not the entity captured by the
				// dialog.
				m_listView.removeData(data.getData());
			} else {
				getMessageManager().showMessage(data.getMessage());
			}
		}
	}

	@Override
	public void cancelTask() {
	}

	/**
	 * 收藏行：点击打开概览，右侧按钮显示单体上下文菜单（按钮的tag为收藏）。
	 */
	class MsgRowAdapter extends MyListViewAdapter {
		MsgRowAdapter(LayoutInflater inf) {
			super(inf);
		}

		@Override
		public ViewGroup inflate(Object item) {
			final MsgEntity msg = (MsgEntity) item;
			ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_list_item, null);
			((TextView) row.findViewById(R.id.view_body_row_info)).setText(msg.title);
			((TextView) row.findViewById(R.id.view_body_row_name)).setText(msg.getUtimeShow());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the item itself as the command data, just as the context button
					// carries it in its tag.
					getCommandTransferManager().command(m_command_preview, msg);
				}
			});
			View context = row.findViewById(R.id.view_body_row_context);
			context.setVisibility(View.VISIBLE);
			// The tag ties the button to its item for the item context menu.
			context.setTag(msg);
			context.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showItemContextMenu(v);
				}
			});
			return row;
		}
	}
}
