/*
 * Page for deleting chosen messages from one message group. setData turns the incoming command
 * data into the group, and both the list adapter and the tap handler read that group's messages by
 * position. Tapping a row toggles its message in msgSelected and shades the row gray; OK starts
 * the delete task only when at least one message is selected. doAsyncTask removes the selected
 * messages one by one and stops at the first failure. doUpdateWindow then redraws the list and
 * goes back on success, or shows the error message.
 */
package com.melvalor.msg.mainapp.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgEntity;
import com.melvalor.msg.entity.MsgGroupEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.MsgManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 把一个消息组里面的消息删除
 *
 */
public class MsgGroupDeleteMsgFragment1 extends UIFBodyFragment implements
		UIFAsyncTaskAction {
	/**
	 * Id passed to the async task manager; doAsyncTask and doUpdateWindow ignore it because this
	 * page has only one task.
	 */
	private static final int TASK_DELETE_MSG = 100;

	/**
	 * Set in setData; the adapter and tap handler read it, so setData has to run before the list
	 * is shown.
	 */
	private MsgGroupEntity group = null;
	private ListView msgListView = null;
	/**
	 * Messages chosen for deletion. Membership is checked with remove and contains, so it relies
	 * on MsgEntity equality.
	 */
	private List<MsgEntity> msgSelected = new ArrayList<MsgEntity>();

	public MsgGroupDeleteMsgFragment1(UIFCommand command,
			UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		// Sliding is disabled on this page, in the MainActivity1 host.
		if (getActivity() instanceof MainActivity1)
			((MainActivity1) getActivity()).getSlidingMenu().setSlidingEnabled(false);
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViewById(R.id.msglistdelete_back_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getCommandTransferManager().previous();
					}
				});
		findViewById(R.id.msglistdelete_ok_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!msgSelected.isEmpty())
							getAsyncTaskManager().execute(TASK_DELETE_MSG, "正在操作...", null, MsgGroupDeleteMsgFragment1.this);
					}
				});

		msgListView = (ListView) findViewById(R.id.msglistdelete_list);
		msgListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						MsgEntity msg = group.getAllMsgs().get(position);
						// Toggles the message: remove returns false when it was not selected, and
						// then it is added. Tapping the same row twice leaves it unselected.
						if (!msgSelected.remove(msg)) msgSelected.add(msg);
						// Shades the tapped row right away, without a full list refresh.
						view.setBackgroundColor(msgSelected.contains(msg) ? Color.LTGRAY : Color.TRANSPARENT);
					}
				});
		msgListView.setAdapter(new MyMsgDeleteAdapter());
	}

	@Override
	public void setData(String commandName, Object data) {
		super.setData(commandName, data);
		group = MsgGroupEntity.toGroupEntity(data);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_msglistdelete1;
	}

	/**
	 * 自定义的适配器
	 * 
	 */
	private class MyMsgDeleteAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return group.getAllMsgs().size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View convert = LayoutInflater.from(getActivity()).inflate(
					R.layout.row_msg_show1, null);
			TextView tv = (TextView) convert.findViewById(R.id.row_msg_name);
			tv.setText(group.getAllMsgs().get(position).title);
			// The shading is rebuilt from the selection, so redrawn rows match msgSelected after
			// notifyDataSetChanged.
			convert.setBackgroundColor(msgSelected.contains(group.getAllMsgs().get(position)) ? Color.LTGRAY : Color.TRANSPARENT);
			return convert;
		}
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// Starts as success; it only stays success if every removal succeeds, which the OK check
		// makes certain is at least one.
		UIFServiceData data = UIFErrorManager.createSuccessServiceData();
		// Loops over a copy, because entries are removed from msgSelected inside the loop. With
		// three selected and the second removal failing, the first leaves the selection, the other
		// two stay selected, and the failing result is returned.
		for (MsgEntity msg : new ArrayList<MsgEntity>(msgSelected)) {
			data = MsgManager.getInstance().removeMsg(msg);
			if (!UIFErrorManager.isSuccess(data)) break;
			msgSelected.remove(msg);
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		((BaseAdapter) msgListView.getAdapter()).notifyDataSetChanged();
		if (UIFErrorManager.isSuccess(data)) getCommandTransferManager().previous();
		else getMessageManager().showMessage(data.getMessage());
	}

	@Override
	public void cancelTask() {

	}
}
