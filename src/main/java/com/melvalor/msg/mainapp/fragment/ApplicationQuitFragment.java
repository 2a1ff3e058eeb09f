/*
 * Quits as soon as its blank view is created. A background task calls MainApplication.quit, and
 * when it returns the activity is finished. Unlike logout, the server is not called and the
 * auto-login setting is not changed.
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
import com.melvalor.msg.R;
import com.melvalor.msg.mainapp.app.MainApplication;
import com.melvalor.msg.system.MsgSystemOperationFragment;

/**
 * 退出：停用并登出应用（保留自动登录设置），然后结束 Activity。
 */
public class ApplicationQuitFragment extends MsgSystemOperationFragment implements UIFAsyncTaskAction {

	public ApplicationQuitFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		getAsyncTaskManager().execute(3, "正在退出...", null, this);
		return view;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		return ((MainApplication) getApplicationObj()).quit();
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		// The result is not checked, so a failed quit still closes the activity and shows no
		// message.
		getActivityObj().finish();
	}

	@Override
	public void cancelTask() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_blank;
	}
}
