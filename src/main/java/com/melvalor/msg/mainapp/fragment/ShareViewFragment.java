/*
 * Shows a share screen with the host's sliding menu turned off. On creation it disables sliding on
 * MainActivity1 and starts load task 2, but doAsyncTask returns null for every task id and
 * doUpdateWindow leaves the view as the base fragment builds it.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.MsgCommentEntity;
import com.melvalor.msg.entity.ShareEntity;
import com.melvalor.msg.mainapp.app.MainActivity1;

import java.util.List;

public class ShareViewFragment extends UIFBodyFragment implements UIFAsyncTaskAction{
	
	private ShareEntity share = null;
	private List<MsgCommentEntity> commentEntities = null;
	private List<ShareEntity> shareEntities = null;
	
	public ShareViewFragment(UIFCommand command,UIFApplicationActivity applicationActivity){
		super(command,applicationActivity);
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		
		// The cast requires the host activity to be MainActivity1; any other host throws
		// ClassCastException here.
		MainActivity1 act = (MainActivity1)getActivity();
		act.getSlidingMenu().setSlidingEnabled(false);
		
		// Started before the base view is built and returned below.
		getAsyncTaskManager().execute(2, getStringById(R.string.message_operation_load), null, this);
		
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		return null;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
	}

	@Override
	public void cancelTask() {
		
	}
}
