/*
 * Final step of password recovery: takes the phone and verification code from setData, checks a
 * new password typed twice, and runs async task 3. That task's doAsyncTask reads both fields again
 * and calls UserManager.userResetPwUsingVerfyCode with phone, code and both passwords. On success
 * a message is shown, and its confirm action issues the manual-login command; on failure the
 * service message is shown as a toast and the screen stays. setData must run before the user
 * submits, since phone and authCode are null until then.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.message.UIFMessageAction;
import com.melvalor.msg.R;
import com.melvalor.msg.manager.UserManager;

public class UserPWRecoveryFragment3 extends UIFBodyFragment implements
		UIFAsyncTaskAction {

	private String phone = null;
	private String authCode = null;
	private String mLoginCommand = null;
	public UserPWRecoveryFragment3(UIFCommand command,
			UIFApplicationActivity applicationActivity) {
		super(command, applicationActivity);
		mLoginCommand = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_LOGIN");
		
		// Stored in a field declared at the end of the class and used only by the success
		// message's action.
		m_command_login_manually = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_LOGIN_MANUALLY");
		
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		findViewById(R.id.recoverypass3_topbar_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getCommandTransferManager().previous();
					}
				});

		findViewById(R.id.recoverypass3_ok_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						String pass1 = ((EditText) findViewById(R.id.recoverypass3_password))
								.getText().toString();
						String pass2 = ((EditText) findViewById(R.id.recoverypass3_password2))
								.getText().toString();

						// Unlike registration, there is no length check and no trimming. Only
						// emptiness of each field and equality are checked, and the first failure
						// wins.
						if (pass1.equals("")) {
							Toast.makeText(getActivity()
									.getApplicationContext(), "重置密码不能为空",
									Toast.LENGTH_SHORT).show();
						} else if (pass2.equals("")) {
							Toast.makeText(getActivity()
									.getApplicationContext(), "确认密码不能为空",
									Toast.LENGTH_SHORT).show();
						} else if (!pass1.equals(pass2)) {
							Toast.makeText(getActivity()
									.getApplicationContext(), "两次输入密码不一致",
									Toast.LENGTH_SHORT).show();
						} else {
							getAsyncTaskManager().execute(
									3, "正在发送请求",
									null, UserPWRecoveryFragment3.this);
						}

					}
				});
	}

	@Override
	public void setData(String commandName, Object data) {
		super.setData(commandName, data);
		// Expects the two-element array built by step two, with the phone at index 0 and the code
		// at index 1; any other data type throws ClassCastException.
		this.phone = ((String[]) data)[0];
		this.authCode = ((String[]) data)[1];

	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_userpwrecovery_step3;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData serviceData = null;
		switch (taskId) {
		case 3:
			// Read from the fields again rather than passed in, so the values sent are those on
			// screen when the task runs.
			String pass1 = ((EditText) findViewById(R.id.recoverypass3_password))
					.getText().toString();
			String pass2 = ((EditText) findViewById(R.id.recoverypass3_password2))
					.getText().toString();
			// Both passwords are sent to the manager even though the click handler already checked
			// that they are equal.
			serviceData = UserManager.getInstance().userResetPwUsingVerfyCode(
					phone, authCode, pass1, pass2);
			break;

		default:
			break;
		}
		return serviceData;
	}

	@Override
	public void doUpdateWindow(UIFServiceData serviceData, int taskId) {
		switch (taskId) {
		case 3:
			if (UIFErrorManager.isSuccess(serviceData)) {
				// The login screen is reached only after the user confirms this message.
				this.getMessageManager().showMessageAndDoSth("重置密码成功!按确定返回登录", new UIFMessageAction() {

					@Override
					public void doMessageAction() {
						getCommandTransferManager().command(m_command_login_manually);
					}
				});
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						serviceData.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void cancelTask() {

	}
	/**
	 * Command name for manual login, filled in by the constructor before any view exists.
	 */
	protected String m_command_login_manually = null;

}
