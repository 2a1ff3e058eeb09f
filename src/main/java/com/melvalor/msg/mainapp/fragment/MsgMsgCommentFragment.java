/*
 * Shows and edits the comments on one saved item. The first view creation starts task 2 to load
 * all comments, the top-bar submit posts the input text as task 1, and the delete row event asks
 * for confirmation and removes a comment as TASK_DELETE. All three run through doAsyncTask in the
 * background, and doUpdateWindow applies the result to the list or shows the error message. The
 * entity comes from setData and is kept across recreation by saveData and restoreData.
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
import com.melvalor.android.engine.validate.UIFInputValidationEntity;
import com.melvalor.android.engine.validate.UIFInputValidationResult;
import com.melvalor.android.engine.view.list.UIFListView;
import com.melvalor.android.engine.view.list.UIFListViewAdapterEventListener;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.listadapter.MsgCommentListAdapter;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.system.MsgBodyWithTopBottomSubmittableFragment;
import com.melvalor.msg.view.MyListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏或分享的评论：数据为MsgEntity或ShareEntity（评论按收藏id）。
 * 任务2加载评论，顶栏提交发表评论（任务1），删除自己的评论（TASK_DELETE），点击评论查看全部内容。
 */
public class MsgMsgCommentFragment extends MsgBodyWithTopBottomSubmittableFragment
		implements UIFAsyncTaskAction, UIFListViewAdapterEventListener {
	/**
	 * Differs from the plain ids 1 and 2 used for posting and loading.
	 */
	public static final int TASK_DELETE = 101;

	/**
	 * Must be set before the view is created; its title and enable_comment flag drive the header
	 * and the input box.
	 */
	MsgEntity m_msg = null;
	UIFListView m_listView = null;
	String m_command_detail = null;

	public MsgMsgCommentFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
		// Command used to open the full content of a comment.
		m_command_detail = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_MSG_MSG_MULTI_MEDIA_COMMENT");
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_comment;
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		((TextView) view.findViewById(R.id.view_body_title)).setText(m_msg.title);
		// 不允许评论时不显示输入框
		view.findViewById(R.id.view_body_comment_input).setVisibility(m_msg.enable_comment ? View.VISIBLE : View.GONE);
		ViewGroup list = (ViewGroup) view.findViewById(R.id.view_body_list);
		ScrollView scroll = (ScrollView) view.findViewById(R.id.view_body_list_scroll);
		// Loading runs only when the list is first created; a rebuilt view re-attaches the
		// existing list without reloading it.
		if (m_listView == null) {
			m_listView = new MyListView(scroll, list, new MsgCommentListAdapter(inflater, this, true), inflater);
			getAsyncTaskManager().execute(2, getStringById(R.string.message_operation_load), null, this);
		} else {
			m_listView.resetParentView(scroll, list);
		}
		return view;
	}

	@Override
	public void setData(String command, Object data) {
		super.setData(command, data);
		// Data that does not convert to an item keeps the current one.
		MsgEntity msg = MsgEntity.toMsgEntity(data);
		if (msg != null) {
			m_msg = msg;
		}
	}

	@Override
	public List saveData() {
		List out = new ArrayList();
		out.add(m_msg);
		return out;
	}

	@Override
	public void restoreData(List storage) {
		if (storage != null && storage.size() > 0) {
			m_msg = (MsgEntity) storage.get(0);
		}
	}

	private String getInput() {
		return ((TextView) findViewById(R.id.view_body_comment_input)).getText().toString().trim();
	}

	@Override
	public UIFInputValidationResult checkInputValidation() {
		UIFInputValidationResult result = new UIFInputValidationResult();
		// Reports one validation entity when comments are disabled or the input is empty after
		// trimming, e.g. only spaces.
		if (!m_msg.enable_comment || getInput().length() == 0) {
			result.addInputValidationEntity(new UIFInputValidationEntity(1, "评论内容", null));
		}
		return result;
	}

	@Override
	public void doSubmit() {
		// The trimmed text is read now, on the UI thread, and passed as the task's only argument.
		getAsyncTaskManager().execute(1, getStringById(R.string.operation_submit), new Object[] { getInput() }, this);
	}

	@Override
	public String getSubmitTitle() {
		return getStringById(R.string.submit_comment);
	}

	@Override
	public void onListRowEvent(final View view, int command) {
		switch (command) {
		case MsgCommentListAdapter.COMMAND_COMMENT_DETAIL:
			// The row view's tag holds the comment, which is passed on as the command data.
			getCommandTransferManager().command(m_command_detail, view.getTag());
			break;
		case MsgCommentListAdapter.COMMAND_COMMENT_DELETE:
			new AlertDialog.Builder(getActivity()).setMessage(getStringById(R.string.confirm_delete_comment))
					.setCancelable(false)
					.setPositiveButton(getStringById(R.string.dialog_confirm_yes), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							getAsyncTaskManager().execute(TASK_DELETE, getStringById(R.string.message_operation_delete),
									new Object[] { view.getTag() }, MsgMsgCommentFragment.this);
						}
					}).setNegativeButton(getStringById(R.string.dialog_confirm_no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					}).create().show();
			break;
		}
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		switch (taskId) {
		case 1:
			return MsgManager.getInstance().newMsgComment(m_msg, (String) datas[0]);
		case TASK_DELETE:
			return MsgManager.getInstance().removeMsgComment((MsgCommentEntity) datas[0]);
		default:
			// Any id other than 1 and TASK_DELETE loads all comments, which covers task 2.
			return MsgManager.getInstance().getMsgAllComments(m_msg);
		}
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		// A failure shows the service message for every task and leaves the list unchanged.
		if (!UIFErrorManager.isSuccess(data)) {
			getMessageManager().showMessage(data.getMessage());
			return;
		}
		switch (taskId) {
		case 1:
			clearInputChanged();
			// The view can be gone by the time the background task finishes, so the input is
			// cleared only when it still exists.
			if (getView() != null) {
				((TextView) getView().findViewById(R.id.view_body_comment_input)).setText("");
			}
			// The posted comment returned by the service is appended without reloading the list.
			m_listView.addData(data.getData());
			break;
		case TASK_DELETE:
			m_listView.removeData(data.getData());
			break;
		default:
			m_listView.setDatas((List) data.getData());
			break;
		}
	}

	@Override
	public void cancelTask() {
	}
}
