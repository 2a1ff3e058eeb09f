/*
 * Collects a username, a password typed twice and an agreement checkbox, checks them on the UI
 * thread, and only then runs async task 3. That task's doAsyncTask reads the same fields again and
 * calls UserManager.registerUser. The async manager passes the task id to doAsyncTask and then to
 * doUpdateWindow, so the literal 3 given to execute must match the case labels in both methods. A
 * successful result shows a message whose confirm action goes back to the previous screen; any
 * other result shows the service message as a toast. The agreement-detail and quick-registration
 * links only forward commands built from the current package.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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

public class UserNewFragment1 extends UIFBodyFragment implements UIFAsyncTaskAction {

	/**
	 * Looked up in onActivityCreated and read by the register click handler, which can only fire
	 * after that lookup.
	 */
	private CheckBox agreement;
	
	/**
	 * Built once in the constructor from the current package and reused on every
	 * quick-registration click.
	 */
	private String mQuickRegCommand = null;
	
	public UserNewFragment1(UIFCommand command,
			UIFApplicationActivity applicationActivity) {
		super(command, applicationActivity);
		mQuickRegCommand = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_NEWUSER_QUICK");
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		
		agreement = (CheckBox)findViewById(R.id.loginman_agreement);
		
		findViewById(R.id.agreement_detail).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCommandTransferManager().command(UIFCommand.getFullCommandName(UserNewFragment1.this.getCurrentPackage(), "COMMAND_USERLINCENSE"));
			}
		});
		
		findViewById(R.id.usernew_topbar_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCommandTransferManager().previous();
			}
		});
		
		
		findViewById(R.id.usernew_reg_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Checks stop at the first failure, and each failure has its own toast: trimmed
				// username empty, password empty, password shorter than 4 characters, confirmation
				// empty, passwords different, agreement unchecked. The password is not trimmed, so
				// "ab  " counts as 4 characters and passes the length check.
				if(((EditText)findViewById(R.id.usernew_username)).getText().toString().trim().equals("")){
					Toast.makeText(getActivity().getApplicationContext(), "用户名不能为空", Toast.LENGTH_SHORT).show();
				}else if(((EditText)findViewById(R.id.usernew_password)).getText().toString().equals("")){
					Toast.makeText(getActivity().getApplicationContext(), "密码不能为空", Toast.LENGTH_SHORT).show();
				}else if(((EditText)findViewById(R.id.usernew_password)).getText().toString().length() < 4){
					Toast.makeText(getActivity().getApplicationContext(), "密码不能少于4位", Toast.LENGTH_SHORT).show();
				}else if(((EditText)findViewById(R.id.usernew_password2)).getText().toString().equals("")){
					Toast.makeText(getActivity().getApplicationContext(), "确认密码不能为空", Toast.LENGTH_SHORT).show();
				}else if(!((EditText)findViewById(R.id.usernew_password)).getText().toString().equals(((EditText)findViewById(R.id.usernew_password2)).getText().toString())){
					Toast.makeText(getActivity().getApplicationContext(), "两次输入密码不一致", Toast.LENGTH_SHORT).show();
				}else if(!agreement.isChecked()){
					Toast.makeText(getActivity().getApplicationContext(), "请勾选用户使用协议", Toast.LENGTH_SHORT).show();
				}else{
					// Reached only when every check passed. The field values are not handed to the
					// task; doAsyncTask reads them from the screen again when it runs.
					getAsyncTaskManager().execute(3, "正在注册", null, UserNewFragment1.this);
				}
				
			}
		});
		
		
		findViewById(R.id.usernew_quickreg).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCommandTransferManager().command(mQuickRegCommand);
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_usernew1;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		UIFServiceData serviceData = null;
		switch (taskId) {
		case 3:
			// Trimmed the same way as in the empty check, so the username is sent without
			// surrounding spaces; both passwords are sent exactly as typed.
			String name = ((EditText)findViewById(R.id.usernew_username)).getText().toString().trim();
			String pwd = ((EditText)findViewById(R.id.usernew_password)).getText().toString();
			String pwd2 = ((EditText)findViewById(R.id.usernew_password2)).getText().toString();
			serviceData = UserManager.getInstance().registerUser(name, pwd, pwd2, "true");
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
			// On success the user must confirm the message before the screen goes back; on failure
			// the screen stays open with its fields so they can be corrected.
			if(UIFErrorManager.isSuccess(serviceData)){
				getMessageManager().showMessageAndDoSth("注册新用户成功！  点击确定返回登录界面",new UIFMessageAction() {
					
					@Override
					public void doMessageAction() {
						getCommandTransferManager().previous();
					}
				});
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
