/*
 * Second step of password recovery: requests a verification code for the phone received in
 * setData, runs a 60-second countdown on the resend button, and forwards the phone with the typed
 * code to the third step. Async task 3 is started in myOnCreateView and again from the resend
 * button. Each result in doUpdateWindow starts a new CountdownThread, which posts to handler so
 * the button text changes on the thread that created handler. A failed request shows its message
 * and goes back a step.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.manager.UserManager;

public class UserPWRecoveryFragment2 extends UIFBodyFragment implements
		UIFAsyncTaskAction {

	/**
	 * Set by setData from the first step's command data; read by the code request and forwarded to
	 * step three.
	 */
	private String phone = null;

	private TextView time = null;
	/**
	 * Created in onActivityCreated. Countdown threads send to it, so it must exist before the
	 * first task result arrives.
	 */
	private Handler handler = null;
	private Button retryButton = null;
	private String mRecover3 = null;
	public UserPWRecoveryFragment2(UIFCommand command,
			UIFApplicationActivity applicationActivity) {
		super(command, applicationActivity);
		mRecover3 = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_RECOVER_PW3");
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Issued before the view is built, so phone must already be set by setData at this point.
		getAsyncTaskManager().execute(3, "正在发送请求...", null, this);
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		retryButton = ((Button) findViewById(R.id.recoverypass2_retry_auth));
		time = (TextView) findViewById(R.id.recoverypass2_retry_time);
		// what == 1: countdown tick with remaining seconds in arg1; what == 0: countdown finished
		handler = new Handler() {
			// Runs on the thread that created the handler, so the countdown thread never touches
			// the button directly.
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					retryButton.setText("重新发送验证码 (" + msg.arg1 + ")");
				} else if (msg.what == 0) {
					retryButton.setText("重新发送验证码 ");
					retryButton.setEnabled(true);
				}
			}
		};

		findViewById(R.id.recoverypass2_topbar_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getCommandTransferManager().previous();
					}
				});
		findViewById(R.id.recoverypass2_next_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
					}
				});

		retryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getAsyncTaskManager().execute(3,
						"正在发送请求...", null, UserPWRecoveryFragment2.this);
			}
		});

		// Registered after the empty listener above on the same button; setOnClickListener
		// replaces that listener, so this one runs.
		findViewById(R.id.recoverypass2_next_btn).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						if (((EditText) findViewById(R.id.recoverypass2_authcode))
								.getText().toString().trim().equals("")) {
							Toast.makeText(getActivity()
									.getApplicationContext(), "验证码不能为空",
									Toast.LENGTH_SHORT).show();
						} else {
							// Passes a two-element array, phone first and code second; step
							// three's setData reads them by these indexes.
							getCommandTransferManager().command(mRecover3,
									new String[]{phone,((EditText)findViewById(R.id.recoverypass2_authcode)).getText().toString().trim()
							});
						}
					}
				});
	}

	@Override
	public void setData(String commandName, Object data) {
		super.setData(commandName, data);
		// Cast to String, matching the trimmed phone string that step one sends.
		this.phone = (String) data;
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_userpwrecovery_step2;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData serviceData = null;
		switch (taskId) {
		case 3:
			serviceData = UserManager.getInstance().getVerifyCode(phone);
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
			// The countdown starts whether or not the request succeeded. Only on success is the
			// resend button disabled, and the final countdown message enables it again.
			CountdownThread countdownThread = new CountdownThread();
			countdownThread.start();
			if (UIFErrorManager.isSuccess(serviceData)) {
				retryButton.setEnabled(false);
			} else {
				Toast.makeText(getActivity().getApplicationContext(),
						serviceData.getMessage(), Toast.LENGTH_SHORT).show();
				getCommandTransferManager().previous();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void cancelTask() {

	}

	private class CountdownThread extends Thread {

		@Override
		public void run() {
			super.run();
			// Trace: each loop sleeps one second, then tests t before decrementing it. The first
			// 60 ticks post arg1 values 59 down to 0; the 61st finds t at 0, posts what 0 and ends
			// the thread.
			int t = 60;
			while (true) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					// An interrupt is only logged and the tick goes on, so interrupting the thread
					// does not end the countdown.
					e.printStackTrace();
				}
				Message msg = new Message();
				if (t-- == 0) {
					msg.what = 0;
					handler.sendMessage(msg);
					break;
				}
				msg.what = 1;
				msg.arg1 = t;
				handler.sendMessage(msg);
			}
		}

	}

}
