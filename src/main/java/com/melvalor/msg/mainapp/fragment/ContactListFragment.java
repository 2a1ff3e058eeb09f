/*
 * Shows the address book as one flat list in which each group row is followed by its contacts,
 * filling MainListFragment's row hooks. Group rows and contact rows offer different context
 * commands. onContextMenuTaskCommand turns a chosen command into a name prompt or a confirmation,
 * tagged with one of the task ids below. The base class then runs doRowTask in the background with
 * that id.
 */
package com.melvalor.msg.mainapp.fragment;

import android.view.View;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.entity.ContactGroupEntity;
import com.melvalor.msg.manager.ContactManager;

import java.util.List;

/**
 * 通讯录（MainActivity 一级界面）：按分组列出联系人，分组和联系人各有上下文菜单。
 */
public class ContactListFragment extends MainListFragment {

	/**
	 * These ids travel through askText or confirm to runTask and come back as the switch key in
	 * doRowTask. They only need to differ from one another.
	 */
	static final int TASK_NEWGROUP = 100, TASK_RENAME = 200, TASK_DELETEGROUP = 300, TASK_DELETECONTACT = 400;

	public ContactListFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void loadRows(List<Object> rows) {
		List<ContactGroupEntity> groups = (List<ContactGroupEntity>) ContactManager.getInstance().getAllGroups().getData();
		// Order example: group A with contacts a1 and a2, then group B, gives the rows A, a1, a2,
		// B. isGroupRow tells the two kinds apart.
		for (ContactGroupEntity g : groups) {
			rows.add(g);
			rows.addAll(g.getAllContacts());
		}
	}

	@Override
	protected boolean isGroupRow(Object row) {
		return row instanceof ContactGroupEntity;
	}

	@Override
	protected String getRowTitle(Object row) {
		return row instanceof ContactGroupEntity ? ((ContactGroupEntity) row).getTitle() : ((ContactEntity) row).title;
	}

	@Override
	protected String getRowInfo(Object row) {
		// A group's info line is its contact count, so a group with 3 contacts shows "3位联系人".
		return row instanceof ContactGroupEntity ? ((ContactGroupEntity) row).getAllContacts().size() + "位联系人"
				: ((ContactEntity) row).phone;
	}

	@Override
	protected void openRow(Object row) {
		// A group row opens that group's contact list and a contact row opens the contact editor;
		// the row object is passed as data either way.
		getCommandTransferManager().command(name(row instanceof ContactGroupEntity ? "COMMAND_CONTACT_GROUP_LISTCONTACT"
				: "COMMAND_CONTACT_CONTACT_EDIT"), row);
	}

	@Override
	public UIFCommand[] getPageContext() {
		return commands("COMMAND_CONTACT_NEWGROUP", "COMMAND_CONTACT_UPLOADLOCAL");
	}

	@Override
	public Object getData(String command) {
		// 导入手机通讯录时放入默认分组
		return ContactManager.getInstance().getDefaultGroup();
	}

	@Override
	public UIFCommand[] getItemContext(View view) {
		// The tag is the row object, which MainListFragment's adapter sets on the button before
		// calling this.
		Object row = view.getTag();
		if (row instanceof ContactGroupEntity) {
			ContactGroupEntity g = (ContactGroupEntity) row;
			// 默认分组和系统分组不能改名和删除
			if (g.isDefault || g.isSystype) {
				return commands("COMMAND_CONTACT_GROUP_LISTCONTACT", "COMMAND_CONTACT_GROUP_NEWCONTACT",
						"COMMAND_CONTACT_GROUP_DELETECONTACT", "COMMAND_CONTACT_GROUP_REGROUPCONTACT");
			}
			return commands("COMMAND_CONTACT_GROUP_LISTCONTACT", "COMMAND_CONTACT_GROUP_NEWCONTACT",
					"COMMAND_CONTACT_GROUP_DELETECONTACT", "COMMAND_CONTACT_GROUP_REGROUPCONTACT",
					"COMMAND_CONTACT_GROUP_RENAME", "COMMAND_CONTACT_GROUP_DELETE");
		}
		return commands("COMMAND_CONTACT_CONTACT_EDIT", "COMMAND_CONTACT_CONTACT_DELETE");
	}

	@Override
	public void onContextMenuTaskCommand(String command, Object data) {
		// Commands not matched here are ignored, so no task runs for them.
		if (name("COMMAND_CONTACT_NEWGROUP").equals(command)) {
			// A new group has no target object; doRowTask uses only the entered text for it.
			askText("新建分组", "", TASK_NEWGROUP, null);
		} else if (name("COMMAND_CONTACT_GROUP_RENAME").equals(command)) {
			askText("修改组名", ((ContactGroupEntity) data).getTitle(), TASK_RENAME, data);
		} else if (name("COMMAND_CONTACT_GROUP_DELETE").equals(command)) {
			confirm("确定删除分组\"" + ((ContactGroupEntity) data).getTitle() + "\"及其中的联系人?", TASK_DELETEGROUP, data);
		} else if (name("COMMAND_CONTACT_CONTACT_DELETE").equals(command)) {
			confirm("确定删除联系人\"" + ((ContactEntity) data).title + "\"?", TASK_DELETECONTACT, data);
		}
	}

	@Override
	protected UIFServiceData doRowTask(int taskId, Object target, String text) {
		ContactManager man = ContactManager.getInstance();
		switch (taskId) {
		case TASK_NEWGROUP:
			return man.newGroup(text);
		case TASK_RENAME:
			return man.updateGroupName((ContactGroupEntity) target, text);
		case TASK_DELETEGROUP:
			return man.removeGroup((ContactGroupEntity) target);
		// The default branch covers TASK_DELETECONTACT and any other id, and treats the target as
		// a ContactEntity.
		default:
			return man.removeContact((ContactEntity) target);
		}
	}
}
