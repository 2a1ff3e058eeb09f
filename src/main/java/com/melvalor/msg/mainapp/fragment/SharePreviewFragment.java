/*
 * Previews a received share. setData or restoreData fixes m_share, and myOnCreateView starts task
 * 2. That task loads the share content and, only on success, its comments. doUpdateWindow fills
 * the info section, makes the comment area clickable and renders the HTML. The context menu holds
 * five commands resolved by full name in the constructor. Only delete is handled here: it is
 * confirmed in a dialog, run as TASK_DELETE, and then the page returns.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.system.MsgBodyWithTopBottomFragment;
import com.melvalor.msg.util.Utility;

import java.util.ArrayList;
import java.util.List;

/**
 * 收到分享的概览：数据为ShareEntity或分享id。任务2加载内容（同时标记已读）和评论；
 * 页面上下文菜单：全屏阅读、加入收藏、转发、评论、删除。
 */
public class SharePreviewFragment extends MsgBodyWithTopBottomFragment implements UIFAsyncTaskAction {
	/**
	 * Separates deletion from the load task in doAsyncTask and doUpdateWindow; any other task id
	 * takes the load path.
	 */
	public static final int TASK_DELETE = 100;

	ShareEntity m_share = null;
	/**
	 * Written by the background load and read on the UI thread in doUpdateWindow; it is null when
	 * fetching the comments failed.
	 */
	List<MsgCommentEntity> m_comments = null;

	/**
	 * Full command names are built once from the current package; getPageContext looks them up and
	 * onContextMenuTaskCommand compares incoming names with them.
	 */
	String m_command_view, m_command_msg, m_command_forward, m_command_comment, m_command_delete;

	public SharePreviewFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
		m_command_view = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_SHARE_SHARE_VIEW");
		m_command_msg = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_SHARE_SHARE_MSG");
		m_command_forward = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_SHARE_SHARE_FORWARD");
		m_command_comment = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_SHARE_SHARE_COMMENT");
		m_command_delete = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_SHARE_SHARE_DELETE");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_sharepreview;
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		getAsyncTaskManager().execute(2, getStringById(R.string.message_operation_load), null, this);
		return view;
	}

	@Override
	public void setData(String command, Object data) {
		super.setData(command, data);
		ShareEntity share = ShareEntity.toShareEntity(data);
		if (share != null) {
			m_share = share;
		}
	}

	@Override
	public Object getData(String command) {
		return m_share;
	}

	@Override
	public List saveData() {
		List out = new ArrayList();
		out.add(m_share);
		return out;
	}

	@Override
	public void restoreData(List storage) {
		if (storage != null && storage.size() > 0) {
			m_share = (ShareEntity) storage.get(0);
		}
	}

	@Override
	public UIFCommand[] getPageContext() {
		// The array order is the menu order: view, add to collection, forward, comment, delete.
		return new UIFCommand[] { getCommandManager().getCommand(m_command_view),
				getCommandManager().getCommand(m_command_msg), getCommandManager().getCommand(m_command_forward),
				getCommandManager().getCommand(m_command_comment), getCommandManager().getCommand(m_command_delete) };
	}

	@Override
	public void onContextMenuTaskCommand(String command, Object data) {
		// Only the delete command has an effect in this method; every other command name falls
		// through untouched.
		if (m_command_delete.equals(command)) {
			// setCancelable(false) means the dialog closes only through its buttons; "yes" starts
			// the delete task and "no" just dismisses it.
			new AlertDialog.Builder(getActivity())
					.setMessage(getStringById(R.string.dialog_confirm_message_deletshare) + "：" + m_share.title + "?")
					.setCancelable(false)
					.setPositiveButton(getStringById(R.string.dialog_confirm_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							// The result comes back to this fragment under TASK_DELETE, which
							// doUpdateWindow uses to leave the page.
							getAsyncTaskManager().execute(TASK_DELETE,
									getStringById(R.string.message_operation_delete_share), null,
									SharePreviewFragment.this);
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
			return ShareManager.getInstance().removeShare(m_share);
		}
		// The content loads first, and the comment request is only made when it succeeds, so a
		// failed content load makes no second server call.
		UIFServiceData data = m_share.getLazyContent();
		if (UIFErrorManager.isSuccess(data)) {
			// 评论按收藏id加载
			UIFServiceData comments = MsgManager.getInstance().getMsgAllComments(m_share);
			// A comment failure does not fail the page: m_comments becomes null and the content
			// result is still returned and shown.
			m_comments = UIFErrorManager.isSuccess(comments) ? (List<MsgCommentEntity>) comments.getData() : null;
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (!UIFErrorManager.isSuccess(data)) {
			getMessageManager().showMessage(data.getMessage());
		} else if (taskId == TASK_DELETE) {
			// A successful delete only returns to the previous page; nothing is refreshed here.
			getCommandTransferManager().previous();
		} else if (getView() != null) {
			ViewGroup view = (ViewGroup) getView();
			// m_comments may be null here when the comments could not be loaded.
			Utility.setShareInfoSectionViewMore(view, m_share, m_comments);
			view.findViewById(R.id.view_body_comment).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The comment area sends the same comment command as the menu entry, with the
					// share as its data.
					getCommandTransferManager().command(m_command_comment, m_share);
				}
			});
			Utility.showWebContent((WebView) view.findViewById(R.id.view_body_webview), (String) data.getData(),
					getCommandTransferManager());
		}
	}

	@Override
	public void cancelTask() {
	}
}
