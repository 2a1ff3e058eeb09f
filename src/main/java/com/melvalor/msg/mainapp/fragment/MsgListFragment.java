/*
 * Main list of saved items by group: the rows form one flat list in which each group entity is
 * followed by its own items. Row title, info and open target all branch on whether a row is a
 * group. Menu commands that need text input or confirmation go through askText or confirm with a
 * task id and a target, and doRowTask maps that id back to the matching manager call.
 */
package com.melvalor.msg.mainapp.fragment;

import android.view.View;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.manager.MsgManager;

import java.util.List;

/**
 * 我的收藏（MainActivity 主界面）：按分组列出收藏，分组和收藏各有上下文菜单。
 */
public class MsgListFragment extends MainListFragment {

	/**
	 * Distinct ids that tell doRowTask which manager call to make.
	 */
	static final int TASK_NEWGROUP = 100, TASK_RENAME = 200, TASK_DELETEGROUP = 300, TASK_DELETEMSG = 400;

	public MsgListFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void loadRows(List<Object> rows) {
		List<MsgGroupEntity> groups = (List<MsgGroupEntity>) MsgManager.getInstance().getAllGroups().getData();
		// Each group is added before its items, so the list reads group, its items, next group.
		for (MsgGroupEntity g : groups) {
			rows.add(g);
			rows.addAll(g.getAllMsgs());
		}
	}

	@Override
	protected boolean isGroupRow(Object row) {
		return row instanceof MsgGroupEntity;
	}

	@Override
	protected String getRowTitle(Object row) {
		return row instanceof MsgGroupEntity ? ((MsgGroupEntity) row).getTitle() : ((MsgEntity) row).title;
	}

	@Override
	protected String getRowInfo(Object row) {
		// Groups show their item count, e.g. three items give "3条收藏"; items show their creation
		// time.
		return row instanceof MsgGroupEntity ? ((MsgGroupEntity) row).getAllMsgs().size() + "条收藏"
				: ((MsgEntity) row).getCtimeShow();
	}

	@Override
	protected void openRow(Object row) {
		getCommandTransferManager().command(name(row instanceof MsgGroupEntity ? "COMMAND_MSG_GROUP_LISTMSG"
				: "COMMAND_MSG_MSG_PREVIEW"), row);
	}

	@Override
	public UIFCommand[] getPageContext() {
		return commands("COMMAND_MSG_NEWGROUP", "COMMAND_MENU1_NEWMSG");
	}

	@Override
	public UIFCommand[] getItemContext(View view) {
		// The row object is read from the view's tag, so the menu is chosen by row type.
		Object row = view.getTag();
		if (row instanceof MsgGroupEntity) {
			MsgGroupEntity g = (MsgGroupEntity) row;
			// 默认分组和系统分组不能改名和删除
			if (g.isDefault || g.isSystype) {
				return commands("COMMAND_MSG_GROUP_LISTMSG", "COMMAND_MSG_GROUP_REGROUPMSG", "COMMAND_MSG_GROUP_DELETEMSGS");
			}
			return commands("COMMAND_MSG_GROUP_LISTMSG", "COMMAND_MSG_GROUP_REGROUPMSG", "COMMAND_MSG_GROUP_DELETEMSGS",
					"COMMAND_MSG_GROUP_RENAME", "COMMAND_MSG_GROUP_DELETE");
		}
		return commands("COMMAND_MSG_MSG_PREVIEW", "COMMAND_MSG_MSG_VIEW", "COMMAND_MSG_MSG_SHARE",
				"COMMAND_MSG_MSG_COMMENT", "COMMAND_MSG_MSG_DELETE");
	}

	@Override
	public void onContextMenuTaskCommand(String command, Object data) {
		if (name("COMMAND_MSG_NEWGROUP").equals(command)) {
			// A new group has no target, and the text prompt starts empty.
			askText("新建分组", "", TASK_NEWGROUP, null);
		} else if (name("COMMAND_MSG_GROUP_RENAME").equals(command)) {
			askText("修改组名", ((MsgGroupEntity) data).getTitle(), TASK_RENAME, data);
		} else if (name("COMMAND_MSG_GROUP_DELETE").equals(command)) {
			// The group title is quoted in the prompt, which also warns that the group's items are
			// deleted with it.
			confirm("确定删除分组\"" + ((MsgGroupEntity) data).getTitle() + "\"及其中的收藏?", TASK_DELETEGROUP, data);
		} else if (name("COMMAND_MSG_MSG_DELETE").equals(command)) {
			confirm("确定删除\"" + ((MsgEntity) data).title + "\"收藏?", TASK_DELETEMSG, data);
		}
	}

	@Override
	protected UIFServiceData doRowTask(int taskId, Object target, String text) {
		MsgManager man = MsgManager.getInstance();
		switch (taskId) {
		case TASK_NEWGROUP:
			return man.newGroup(text);
		case TASK_RENAME:
			return man.updateGroupName((MsgGroupEntity) target, text);
		case TASK_DELETEGROUP:
			return man.removeGroup((MsgGroupEntity) target);
		// Every other id, including TASK_DELETEMSG, removes the target as an item.
		default:
			return man.removeMsg((MsgEntity) target);
		}
	}
}
