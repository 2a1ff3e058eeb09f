/*
 * Starts a quick registration as soon as the screen's views exist, with no input from the user,
 * and shows the returned account once task 3 succeeds. doUpdateWindow stores the returned data as
 * username and reveals the info block and the login button. The login click then saves that
 * username with the password "1234" through MsgConfigureManager.setAutoLogin and issues the login
 * command. The username field is the only state shared between the task result and the click
 * handler.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.melvalor.msg.system.MsgConfigureManager;

public class UserNewQuickFragment extends UIFBodyFragment implements
		UIFAsyncTaskAction {

	/**
	 * Set only by a successful task result and null before that.
	 */
	private String username = null;
	private String mLoginCommand = null;
	public UserNewQuickFragment(UIFCommand command,
			UIFApplicationActivity applicationActivity) {
		super(command, applicationActivity);
		mLoginCommand = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_LOGIN");
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		
		findViewById(R.id.usernewquick_topbar_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCommandTransferManager().previous();
			}
		});
		
		findViewById(R.id.usernewquick_login_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Same literal that doUpdateWindow shows in the password field, so the saved
				// credentials match what the user saw.
				String password = "1234";
				((MsgConfigureManager)getConfigureManager()).setAutoLogin(username, password);
				getCommandTransferManager().command(mLoginCommand);
			}
		});
		// Started here, after the view exists, because doUpdateWindow looks up and reveals views
		// of this layout.
		getAsyncTaskManager().execute(3, "正在注册...", null, this);
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_usernew1_quick;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData serviceData = null;
		switch (taskId) {
		case 3:
			serviceData = UserManager.getInstance().quickRegisterUser();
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
			if(UIFErrorManager.isSuccess(serviceData)){
				// The service result's data is the new username; it is stored for the login click
				// and also shown on screen.
				username = serviceData.getData().toString();
			((TextView)findViewById(R.id.usernewquick_username)).setText(serviceData.getData().toString());
			((TextView)findViewById(R.id.usernewquick_password)).setText("1234");
			findViewById(R.id.usernewquick_info).setVisibility(View.VISIBLE);
			// The login button is revealed only on this success path, which is the same path that
			// sets username.
			findViewById(R.id.usernewquick_login_btn).setVisibility(View.VISIBLE);
			}else{
				Toast.makeText(getActivity().getApplicationContext(), serviceData.getMessage(), Toast.LENGTH_SHORT).show();
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void cancelTask() {

	}

}
