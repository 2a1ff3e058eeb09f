/*
 * Base for the main list screens. Subclasses fill a flat row list and describe each row, and this
 * class owns the ListView, the adapter, the dialogs and the background tasks. refresh empties
 * mRows, asks loadRows to refill it and redraws; it runs when the view is created and after each
 * successful task. A row action flows from askText or confirm to runTask, then to doAsyncTask and
 * the subclass's doRowTask, and finally to doUpdateWindow, which either refreshes or shows the
 * error message.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.R;
import com.melvalor.msg.system.MsgBodyWithTopBottomFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * MainActivity 一级列表界面（收藏、通讯录、新消息）的公共部分：分组行与条目行混排的列表，
 * 行上的按钮弹出条目上下文菜单，名称输入框、确认框和后台任务。
 */
public abstract class MainListFragment extends MsgBodyWithTopBottomFragment implements UIFAsyncTaskAction {

	/**
	 * Shared by the adapter, the click listener and refresh. loadRows appends rows in display
	 * order, so an index here equals the list position.
	 */
	protected final List<Object> mRows = new ArrayList<Object>();
	/**
	 * Null until myOnCreateView, so a refresh before then fills mRows without redrawing.
	 */
	private BaseAdapter mAdapter = null;

	public MainListFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	/** 按顺序填入要显示的行 */
	protected abstract void loadRows(List<Object> rows);

	protected abstract String getRowTitle(Object row);

	protected abstract String getRowInfo(Object row);

	/** 点击一行 */
	protected abstract void openRow(Object row);

	/** 后台执行一个行任务：target 为对象，text 为输入的名称 */
	protected abstract UIFServiceData doRowTask(int taskId, Object target, String text);

	/**
	 * By default no row is a group. Subclasses with header rows override this to get a bold title
	 * and the group background.
	 */
	protected boolean isGroupRow(Object row) {
		return false;
	}

	/**
	 * Turns a short command name into the full name under the current package.
	 */
	protected String name(String shortName) {
		return UIFCommand.getFullCommandName(getCurrentPackage(), shortName);
	}

	/**
	 * The output has one entry per short name, in the same order. Each entry is whatever the
	 * command manager's getCommand returns for that full name.
	 */
	protected UIFCommand[] commands(String... shortNames) {
		UIFCommand[] out = new UIFCommand[shortNames.length];
		for (int i = 0; i < shortNames.length; i++) {
			out[i] = getCommandManager().getCommand(name(shortNames[i]));
		}
		return out;
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		mAdapter = new RowAdapter();
		ListView list = (ListView) findViewById(R.id.main_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The position maps straight into mRows, because adapter positions are indices
				// into it.
				openRow(mRows.get(position));
			}
		});
		// Loads the first rows here, so the subclass hooks must already work once the view exists.
		refresh();
		return view;
	}

	/** 从管理器重新读取列表 */
	public void refresh() {
		mRows.clear();
		loadRows(mRows);
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
		// The empty view is optional in the layout; when present it is shown only for zero rows.
		View empty = findViewById(R.id.main_list_empty);
		if (empty != null) {
			empty.setVisibility(mRows.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}

	/** 输入名称后执行任务 */
	protected void askText(String title, String init, final int taskId, final Object target) {
		final EditText edit = new EditText(getActivity());
		// A null initial value starts the box empty.
		edit.setText(init == null ? "" : init);
		new AlertDialog.Builder(getActivity()).setTitle(title).setView(edit)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The input is trimmed, so "  " counts as empty. Empty input shows a toast
						// and runs no task, and the dialog still closes, as any AlertDialog button
						// does.
						String text = edit.getText().toString().trim();
						if (text.length() == 0) {
							Toast.makeText(getActivityObj().getApplicationContext(), "名称不能为空", Toast.LENGTH_SHORT).show();
						} else {
							runTask(taskId, target, text);
						}
					}
				}).setNegativeButton("取消", null).show();
	}

	/** 确认后执行任务 */
	protected void confirm(String message, final int taskId, final Object target) {
		new AlertDialog.Builder(getActivity()).setTitle("提示").setMessage(message)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirmed tasks carry null text, so doRowTask must not need text for
						// those ids.
						runTask(taskId, target, null);
					}
				}).setNegativeButton("取消", null).show();
	}

	protected void runTask(int taskId, Object target, String text) {
		// Target and text are packed in this order, and doAsyncTask unpacks them by index.
		getAsyncTaskManager().execute(taskId, "正在处理...", new Object[] { target, text }, this);
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// datas[1] is null for tasks that came through confirm.
		return doRowTask(taskId, datas[0], (String) datas[1]);
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		// A failed result shows its message and leaves the list as it is. A null result that
		// isSuccess rejects shows nothing.
		if (UIFErrorManager.isSuccess(data)) {
			refresh();
		} else if (data != null) {
			getMessageManager().showMessage(data.getMessage());
		}
	}

	@Override
	public void cancelTask() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_list;
	}

	private class RowAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mRows.size();
		}

		@Override
		public Object getItem(int position) {
			return mRows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object row = mRows.get(position);
			// Views are reused, so every property below is set for both row kinds. For example,
			// the NORMAL typeface and background 0 undo the look of a previous group row.
			View v = convertView != null ? convertView
					: LayoutInflater.from(getActivityObj()).inflate(R.layout.row_main_item, parent, false);
			TextView title = (TextView) v.findViewById(R.id.row_main_title);
			title.setText(getRowTitle(row));
			title.setTypeface(null, isGroupRow(row) ? Typeface.BOLD : Typeface.NORMAL);
			((TextView) v.findViewById(R.id.row_main_info)).setText(getRowInfo(row));
			// 0 is a fully transparent colour, so contact rows show no background.
			v.setBackgroundColor(isGroupRow(row) ? getResources().getColor(R.color.screens_main_group_bg) : 0);
			View context = v.findViewById(R.id.row_main_context);
			// The tag lets getItemContext and showItemContextMenu find the row from the button
			// alone.
			context.setTag(row);
			UIFCommand[] cmds = getItemContext(context);
			// The context button is hidden when the row has no context commands.
			context.setVisibility(cmds == null || cmds.length == 0 ? View.GONE : View.VISIBLE);
			context.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View b) {
					showItemContextMenu(b);
				}
			});
			return v;
		}
	}
}
