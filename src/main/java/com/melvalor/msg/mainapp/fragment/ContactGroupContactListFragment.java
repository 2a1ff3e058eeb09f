/*
 * Shows the contacts of one group under a header with the group title. m_group is the current
 * group. setData replaces it when another page returns a group, getData hands it to every command,
 * and saveData and restoreData keep it across recreation. The list view is built once, rebuilt
 * from m_group each time the view is recreated, and records its scroll state on stop. Deleting a
 * contact asks for confirmation, removes it in a background task and reloads the list on success.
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
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.manager.ContactManager;
import com.melvalor.msg.system.MsgBodyWithTopBottomFragment;
import com.melvalor.msg.view.MyListView;
import com.melvalor.msg.view.MyListViewAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 一个分组里的联系人列表：数据为ContactGroupEntity。点击联系人修改；
 * 单体上下文菜单：修改、删除；页面上下文菜单：新建、删除、移动联系人。
 */
public class ContactGroupContactListFragment extends MsgBodyWithTopBottomFragment implements UIFAsyncTaskAction {
	/**
	 * Id of the only background task here. doAsyncTask returns null and doUpdateWindow does
	 * nothing for any other id.
	 */
	public static final int TASK_DELETE = 100;

	/**
	 * Null until setData or restoreData supplies a group. myOnCreateView reads its title, so one
	 * must be set before the view is created.
	 */
	ContactGroupEntity m_group = null;
	UIFListView m_listView = null;

	/**
	 * Package-qualified command names, built once in the constructor and compared with equals in
	 * onContextMenuTaskCommand.
	 */
	String m_command_edit, m_command_delete, m_command_new, m_command_deletes, m_command_regroup;

	public ContactGroupContactListFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
		m_command_edit = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_CONTACT_CONTACT_EDIT");
		m_command_delete = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_CONTACT_CONTACT_DELETE");
		m_command_new = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_CONTACT_GROUP_NEWCONTACT");
		m_command_deletes = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_CONTACT_GROUP_DELETECONTACT");
		m_command_regroup = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_CONTACT_GROUP_REGROUPCONTACT");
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
		// 分组的联系人列表是实时的，返回本页面时按它重建
		if (m_listView == null) {
			// First creation builds the list with its row adapter.
			m_listView = new MyListView(scroll, list, new ContactRowAdapter(inf), inf);
			m_listView.setDatas(m_group.getAllContacts());
		} else {
			// Later creations attach the existing list view to the new containers with the group's
			// current contacts.
			m_listView.restoreListView(scroll, list, m_group.getAllContacts());
		}
		return view;
	}

	@Override
	protected void myOnStop() {
		super.myOnStop();
		if (m_listView != null) {
			// Records the list's scroll state before the page stops. The null check covers a stop
			// before any view was created.
			m_listView.calScrollCurrentStatus();
		}
	}

	/**
	 * 修改、新建、删除或移动联系人后返回的分组成为当前分组。
	 */
	@Override
	public void setData(String command, Object data) {
		super.setData(command, data);
		ContactGroupEntity group = ContactGroupEntity.toContactGroupEntity(data);
		// When the data does not convert to a group, the current group is kept unchanged.
		if (group != null) {
			m_group = group;
		}
	}

	@Override
	public Object getData(String command) {
		// Every command gets the same current group.
		return m_group;
	}

	@Override
	public List saveData() {
		// A single-element list. restoreData reads index 0 back.
		List out = new ArrayList();
		out.add(m_group);
		return out;
	}

	@Override
	public void restoreData(List storage) {
		// Null or empty storage leaves m_group unchanged.
		if (storage != null && storage.size() > 0) {
			m_group = (ContactGroupEntity) storage.get(0);
		}
	}

	@Override
	public UIFCommand[] getPageContext() {
		return new UIFCommand[] { getCommandManager().getCommand(m_command_new),
				getCommandManager().getCommand(m_command_deletes), getCommandManager().getCommand(m_command_regroup) };
	}

	@Override
	public UIFCommand[] getItemContext(View view) {
		return new UIFCommand[] { getCommandManager().getCommand(m_command_edit),
				getCommandManager().getCommand(m_command_delete) };
	}

	@Override
	public void onContextMenuTaskCommand(String command, Object data) {
		// Only delete is handled here. Any other command passed in is ignored by this method.
		if (m_command_delete.equals(command)) {
			final ContactEntity contact = (ContactEntity) data;
			new AlertDialog.Builder(getActivity())
					.setMessage(getStringById(R.string.confirm_delete_contact) + "\"" + contact.title + "\"?")
					.setCancelable(false)
					.setPositiveButton(getStringById(R.string.dialog_confirm_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The contact travels as task data. The list is not touched until the
							// result returns.
							getAsyncTaskManager().execute(TASK_DELETE, getStringById(R.string.message_operation_delete),
									new Object[] { contact }, ContactGroupContactListFragment.this);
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
			return ContactManager.getInstance().removeContact((ContactEntity) datas[0]);
		}
		return null;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (taskId == TASK_DELETE) {
			if (UIFErrorManager.isSuccess(data)) {
				// After a successful removal the whole list is reloaded from m_group instead of
				// dropping a single row.
				m_listView.setDatas(m_group.getAllContacts());
			} else {
				getMessageManager().showMessage(data.getMessage());
			}
		}
	}

	@Override
	public void cancelTask() {
	}

	/**
	 * 联系人行：点击修改，右侧按钮显示单体上下文菜单（按钮的tag为联系人）。
	 */
	class ContactRowAdapter extends MyListViewAdapter {
		ContactRowAdapter(LayoutInflater inf) {
			super(inf);
		}

		@Override
		public ViewGroup inflate(Object item) {
			final ContactEntity contact = (ContactEntity) item;
			// A fresh row is inflated for each contact. Title and phone fill the info and name
			// fields.
			ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_list_item, null);
			((TextView) row.findViewById(R.id.view_body_row_info)).setText(contact.title);
			((TextView) row.findViewById(R.id.view_body_row_name)).setText(contact.phone);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the row opens the edit command with this contact as its data.
					getCommandTransferManager().command(m_command_edit, contact);
				}
			});
			View context = row.findViewById(R.id.view_body_row_context);
			context.setVisibility(View.VISIBLE);
			// showItemContextMenu receives only this view, so the contact must ride in its tag to
			// reach the context menu command.
			context.setTag(contact);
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
