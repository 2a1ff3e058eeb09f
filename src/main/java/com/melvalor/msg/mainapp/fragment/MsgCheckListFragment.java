/*
 * Base page for checkable lists: the list is built once from getItems, and tapping a row toggles
 * its checkbox. The top-bar submit checks that something is ticked, optionally reads the
 * target-group spinner and asks for confirmation, then runs submitItem for every checked item on a
 * background task. Processing stops at the first failure. Full success clears the changed-input
 * flag and calls onSubmitted; otherwise the list is reloaded and the error message is shown.
 * m_target carries the chosen group from the UI thread to submitItem.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
import com.melvalor.android.engine.view.spinner.UIFSpinnerView;
import com.melvalor.msg.R;
import com.melvalor.msg.system.MsgBodyWithTopBottomSubmittableFragment;
import com.melvalor.msg.view.MyListView;
import com.melvalor.msg.view.MyListViewAdapter;

import java.util.List;

/**
 * 可勾选列表页面的基类（批量删除、移动、选择联系人、选择文件）。
 * 子类提供列表数据和行文字；顶栏提交时对每个勾选项在后台调用submitItem，全部成功后调用onSubmitted。
 * 需要目标分组的子类返回getTargetGroups，提交时选中的分组放在m_target里。
 */
public abstract class MsgCheckListFragment extends MsgBodyWithTopBottomSubmittableFragment implements UIFAsyncTaskAction {
	/**
	 * Task id given to the async task manager for the batch submit; doAsyncTask does not check it
	 * because this is the only task the class starts.
	 */
	public static final int TASK_SUBMIT = 100;

	UIFListView m_listView = null;
	/**
	 * Group chosen at submit time; when the view is recreated it also restores the spinner
	 * selection before getDefaultTarget is used.
	 */
	Object m_target = null;

	public MsgCheckListFragment(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
	}

	/** 列表数据 */
	protected abstract List getItems();

	/** 行标题 */
	protected abstract String getItemTitle(Object item);

	/** 没有勾选时提示的名称 */
	protected abstract String getCheckLabel();

	/** 行说明 */
	protected String getItemInfo(Object item) {
		return "";
	}

	/** 目标分组列表；null表示不选分组 */
	protected List getTargetGroups() {
		return null;
	}

	protected Object getDefaultTarget() {
		return null;
	}

	/** 提交前的确认文字；null表示直接提交 */
	protected String getConfirmMessage() {
		return null;
	}

	/** 不可勾选的行（如目录）点击时调用onItemOpen */
	protected boolean isCheckable(Object item) {
		return true;
	}

	protected void onItemOpen(Object item) {
	}

	/** 后台线程中处理一个勾选项 */
	protected UIFServiceData submitItem(Object item) {
		return UIFErrorManager.createSuccessServiceData();
	}

	/** 全部处理成功后 */
	protected void onSubmitted() {
		getCommandTransferManager().previous();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_list;
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		ViewGroup list = (ViewGroup) view.findViewById(R.id.view_body_list);
		ScrollView scroll = (ScrollView) view.findViewById(R.id.view_body_list_scroll);
		// The list object outlives view recreation, so getItems runs only the first time;
		// returning to the page re-attaches the existing list instead of reloading it.
		if (m_listView == null) {
			m_listView = new MyListView(scroll, list, new CheckAdapter(inflater), inflater);
			m_listView.setDatas(getItems());
		} else {
			m_listView.resetParentView(scroll, list);
		}
		List groups = getTargetGroups();
		if (groups != null) {
			showHead(view, getStringById(R.string.target_group));
			UIFSpinnerView spinner = (UIFSpinnerView) view.findViewById(R.id.view_body_grouplist);
			spinner.setVisibility(View.VISIBLE);
			spinner.setDataList(groups, inflater);
			// A target already chosen at submit wins over the default, so the spinner shows the
			// user's last choice.
			spinner.setData(m_target != null ? m_target : getDefaultTarget());
		}
		return view;
	}

	/** 显示列表上方的标题行 */
	protected TextView showHead(View root, String text) {
		TextView head = (TextView) root.findViewById(R.id.view_body_list_head);
		head.setVisibility(View.VISIBLE);
		head.setText(text);
		return head;
	}

	@Override
	public UIFInputValidationResult checkInputValidation() {
		UIFInputValidationResult result = new UIFInputValidationResult();
		// An empty selection is reported through one validation entity named by getCheckLabel.
		if (m_listView == null || m_listView.getCheckedNum() == 0) {
			result.addInputValidationEntity(new UIFInputValidationEntity(2, getCheckLabel(), null));
		}
		return result;
	}

	@Override
	public void doSubmit() {
		if (getTargetGroups() != null) {
			// Read here on the UI thread before any dialog appears, so submitItem sees the chosen
			// group when it runs in the background.
			m_target = ((UIFSpinnerView) findViewById(R.id.view_body_grouplist)).getData();
		}
		String message = getConfirmMessage();
		if (message == null) {
			submitChecked();
			return;
		}
		new AlertDialog.Builder(getActivity()).setMessage(message).setCancelable(false)
				.setPositiveButton(getStringById(R.string.dialog_confirm_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						submitChecked();
					}
				}).setNegativeButton(getStringById(R.string.dialog_confirm_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				}).create().show();
	}

	private void submitChecked() {
		// Passes the checked items as the task arguments; each one reaches doAsyncTask as an
		// element of datas.
		getAsyncTaskManager().execute(TASK_SUBMIT, getStringById(R.string.operation_submit),
				m_listView.getCheckedData().toArray(), this);
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData data = UIFErrorManager.createSuccessServiceData();
		// 逐项处理，遇到失败即停止
		for (int i = 0; i < datas.length && UIFErrorManager.isSuccess(data); i++) {
			data = submitItem(datas[i]);
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (UIFErrorManager.isSuccess(data)) {
			// Clears the input-changed mark before onSubmitted runs; the default onSubmitted
			// leaves the page.
			clearInputChanged();
			onSubmitted();
		} else {
			// 失败前的项已处理，按最新数据刷新列表
			m_listView.setDatas(getItems());
			getMessageManager().showMessage(data.getMessage());
		}
	}

	@Override
	public void cancelTask() {
	}

	/**
	 * 可勾选的行：点击行切换勾选并通知列表；不可勾选的行点击时打开。
	 */
	class CheckAdapter extends MyListViewAdapter {
		CheckAdapter(LayoutInflater inf) {
			super(inf);
		}

		@Override
		public boolean isCheckedable() {
			return true;
		}

		@Override
		public void setChecked(View row, boolean checked) {
			((CheckBox) row.findViewById(R.id.view_body_row_check)).setChecked(checked);
		}

		@Override
		public ViewGroup inflate(final Object item) {
			ViewGroup row = (ViewGroup) inflater.inflate(R.layout.row_list_item, null);
			((TextView) row.findViewById(R.id.view_body_row_info)).setText(getItemTitle(item));
			((TextView) row.findViewById(R.id.view_body_row_name)).setText(getItemInfo(item));
			final CheckBox check = (CheckBox) row.findViewById(R.id.view_body_row_check);
			// INVISIBLE rather than GONE keeps the space of the checkbox, so these rows stay
			// aligned with checkable rows.
			check.setVisibility(isCheckable(item) ? View.VISIBLE : View.INVISIBLE);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Non-checkable rows such as directories are opened instead of toggled, and
					// never reach the list's check bookkeeping.
					if (!isCheckable(item)) {
						onItemOpen(item);
						return;
					}
					check.toggle();
					// 列表按行的tag找到数据项
					fireRowCheckedChanged(v, check.isChecked());
				}
			});
			return row;
		}
	}
}
