/*
 * Starts the logout as soon as its blank view is created. The background task tells the server to
 * log out, turns auto-login off in the configuration and logs the application out. Back on the UI
 * thread, a successful result moves to the host activity's manual login command, and a failure
 * shows the result's message and stays on this page.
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
import com.melvalor.msg.R;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.system.MsgApplication;
import com.melvalor.msg.system.MsgConfigureManager;
import com.melvalor.msg.system.MsgSystemOperationFragment;

/**
 * 注销：通知服务器注销，取消自动登录，停用并登出应用，然后转到宿主的手动登录界面。
 */
public class ApplicationLogoutFragment extends MsgSystemOperationFragment implements UIFAsyncTaskAction {

	public ApplicationLogoutFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		// Task id 3 and the null data are passed back to doAsyncTask and doUpdateWindow, which use
		// neither.
		getAsyncTaskManager().execute(3, "正在注销...", null, this);
		return view;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// 服务器端注销失败（如离线）不影响本地注销
		ServerService.getInstance().clickLogout();
		((MsgConfigureManager) getConfigureManager()).setNotAutoLogin();
		// Only the application logout result decides success. Auto-login has already been turned
		// off by this point even if that logout fails.
		return ((MsgApplication) getApplicationObj()).logout();
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (UIFErrorManager.isSuccess(data)) {
			getCommandTransferManager().command(getActivityObj().getLoginManuallyCommand());
		} else {
			getMessageManager().showMessage(data.getMessage());
		}
	}

	@Override
	public void cancelTask() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_blank;
	}
}
