/*
 * A blank-layout fragment that starts the application's activate call as an async task as soon as
 * its view is created, then acts on the result. On success it refreshes the channel list and
 * personal info when hosted in MainActivity1, then goes to the activity's main fragment command
 * with whatever setData last stored. On failure it shows a message whose dismissal finishes the
 * activity.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.message.UIFMessageAction;
import com.melvalor.msg.R;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.system.MsgApplication;
import com.melvalor.msg.system.MsgSystemOperationFragment;

public class ApplicationActivateFragment extends MsgSystemOperationFragment 
		implements UIFAsyncTaskAction,UIFMessageAction{
		/**
		 * Passed on to the main fragment command after activation succeeds; stays null if setData
		 * is never called.
		 */
		Object m_data=null;
	public ApplicationActivateFragment(UIFCommand command,
			UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=super.myOnCreateView(inflater, container, savedInstanceState);
		// Task id 3 with the loading text; doAsyncTask supplies the result and doUpdateWindow
		// receives it.
		getAsyncTaskManager().execute(3, getStringById(R.string.message_operation_load), null, this);
		return view;
	}
	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		MsgApplication app=(MsgApplication)getApplicationObj();
		return app.activate();
	}
	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if(UIFErrorManager.isSuccess(data)){
			//更新栏目
			if(getActivity() instanceof MainActivity1){
			MainActivity1 activity=(MainActivity1)getActivity();
			activity.initChannelList();
			activity.initPersonalInfo();
			}
			getCommandTransferManager().command(getActivityObj().getMainFragmentCommand(),m_data);
		}else{
			// Passing this fragment as the action means dismissing the message runs
			// doMessageAction and closes the activity.
			getMessageManager().showMessageAndDoSth("加载数据失败，请稍后再试", this);
		}
	}
	@Override
	public void doMessageAction() {
		this.getActivityObj().finish();
	}
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_blank;
	}
	@Override
	public void cancelTask() {
		
	}
	@Override
	public void setData(String command, Object data) {
		m_data=data;
	}
}
