/*
 * Logs in automatically with the stored user name and password, in a background task started while
 * the view is created, and routes by the result. On success it sends the host activity's
 * activation command. On failure it shows any message and sends the host's manual login command.
 * Both routes forward the data given to setData unchanged.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.R;
import com.melvalor.msg.system.MsgApplication;
import com.melvalor.msg.system.MsgConfigureManager;
import com.melvalor.msg.system.MsgSystemOperationFragment;

/**
 * 自动登录：用保存的用户名和密码登录，成功后转到宿主的激活命令，失败则转到宿主的手动登录命令。
 */
public class LoginAutoFragment extends MsgSystemOperationFragment implements UIFAsyncTaskAction {

	/**
	 * Stored by setData and only passed on to whichever command follows.
	 */
	Object m_data = null;

	public LoginAutoFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		MsgConfigureManager conf = (MsgConfigureManager) getConfigureManager();
		// Task id 3 is handed back to doAsyncTask and doUpdateWindow, but neither of them reads
		// it.
		getAsyncTaskManager().execute(3, "正在登录...",
				new Object[] { conf.getAutoLoginUser(), conf.getAutoLoginPassword() }, this);
		return view;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// A null or empty user, or a null password, fails at once with "请登录" without calling
		// login. An empty password still goes through to login.
		if (datas[0] == null || "".equals(datas[0]) || datas[1] == null) {
			return new UIFServiceData(UIFErrorManager.CODE_FAILURE, "请登录", null);
		}
		return ((MsgApplication) getApplicationObj()).login((String) datas[0], (String) datas[1], true, true);
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (UIFErrorManager.isSuccess(data)) {
			getCommandTransferManager().command(getActivityObj().getActivateFragmentCommand(), 0, m_data);
		} else {
			// A failure that carries no message skips the toast but still goes to manual login.
			if (data != null && data.getMessage() != null) {
				Toast.makeText(getActivityObj().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
			}
			getCommandTransferManager().command(getActivityObj().getLoginManuallyCommand(), 0, m_data);
		}
	}

	@Override
	public void cancelTask() {
	}

	@Override
	public void setData(String command, Object data) {
		// Overrides setData without calling super, so the data is only kept here.
		m_data = data;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_blank;
	}
}
