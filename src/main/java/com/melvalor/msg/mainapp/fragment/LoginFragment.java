/*
 * Picks between automatic and manual login from the stored auto-login setting, and sends the next
 * command with the data from setData. The automatic route is this command's own name with "_AUTO"
 * appended.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.R;
import com.melvalor.msg.system.MsgConfigureManager;
import com.melvalor.msg.system.MsgSystemOperationFragment;

/**
 * 登录路由：按自动登录设置转到自动登录（本命令名 + "_AUTO"）或宿主的手动登录命令，数据原样转交。
 * 不转换宿主类型，MainActivity1、MainActivity 及两个分享 Activity 均可使用。
 */
public class LoginFragment extends MsgSystemOperationFragment {

	Object m_data = null;

	public LoginFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		// 在当前页面切换完成后再发出下一命令
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (getConfigureManager().getBooleanAttribute(MsgConfigureManager.CONFIG_AUTOLOGIN)) {
					// For example, a command named X_LOGIN leads to X_LOGIN_AUTO.
					getCommandTransferManager().command(getCommand().getName() + "_AUTO", m_data);
				} else {
					getCommandTransferManager().command(getActivityObj().getLoginManuallyCommand(), m_data);
				}
			}
		});
		return view;
	}

	@Override
	public void setData(String command, Object data) {
		// Keeps the data without calling super.
		m_data = data;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_blank;
	}
}
