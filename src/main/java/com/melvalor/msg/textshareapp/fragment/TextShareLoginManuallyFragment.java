package com.melvalor.msg.textshareapp.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.UserAndPws;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.system.MsgApplication;
import com.melvalor.msg.system.MsgConfigureManager;

import java.util.List;

/**
 * 分享程序的手动登录（宿主为MsgActivity，文本分享、图片分享共用；不转换MainActivity1）。
 * 界面与LoginManuallyFragment1相同。找回密码、注册的命令由打开本页的命令名推出
 * （COMMAND_TEXTSHARE_LOGIN_MANUALLY → COMMAND_TEXTSHARE_RECOVER_PW / COMMAND_TEXTSHARE_NEWUSER）；
 * 登录成功后转到宿主的激活命令，带上宿主的分享数据。
 */
public class TextShareLoginManuallyFragment extends UIFBodyFragment implements UIFAsyncTaskAction, View.OnClickListener {
	/** 快速体验；手动登录为3 */
	private static final int TASK_QUICK = 100;
	private String mRecoverCommand = null;
	private String mNewUserCommand = null;
	private String mAgreementCommand = null;

	public TextShareLoginManuallyFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
		mRecoverCommand = command.getName().replace("LOGIN_MANUALLY", "RECOVER_PW");
		mNewUserCommand = command.getName().replace("LOGIN_MANUALLY", "NEWUSER");
		mAgreementCommand = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_USERLINCENSE");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		((CheckBox) findViewById(R.id.loginman_agreement)).setChecked(true);
		int[] ids = {R.id.loginman_username_list, R.id.loginman_login_btn, R.id.loginman_quick_btn,
				R.id.loginman_forget, R.id.loginman_reg, R.id.agreement_detail};
		for (int id : ids) {
			findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.loginman_login_btn) {
			String user = ((EditText) findViewById(R.id.loginman_username)).getText().toString().trim();
			String pw = ((EditText) findViewById(R.id.loginman_password)).getText().toString();
			if (user.equals("")) {
				toast("用户名不能为空");
			} else if (pw.equals("")) {
				toast("密码不能为空");
			} else {
				getAsyncTaskManager().execute(3, "正在登录...", new String[]{user, pw}, this);
			}
		} else if (id == R.id.loginman_quick_btn) {
			getAsyncTaskManager().execute(TASK_QUICK, "正在登录...", null, this);
		} else if (id == R.id.loginman_username_list) {
			showUsers();
		} else if (id == R.id.loginman_forget) {
			getCommandTransferManager().command(mRecoverCommand);
		} else if (id == R.id.loginman_reg) {
			getCommandTransferManager().command(mNewUserCommand);
		} else {
			getCommandTransferManager().command(mAgreementCommand);
		}
	}

	/** 记住的用户列表，选中后填入用户名和密码 */
	private void showUsers() {
		final List<UserAndPws.UserPw> users = ((UserAndPws) getConfigureManager().getObjectAttribute(MsgConfigureManager.DATA_USERS, UserAndPws.class)).getUsers();
		String[] names = new String[users.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = users.get(i).m_username;
		}
		new AlertDialog.Builder(getActivity()).setTitle(getStringById(R.string.share_login_users))
				.setItems(names, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						((EditText) findViewById(R.id.loginman_username)).setText(users.get(which).m_username);
						((EditText) findViewById(R.id.loginman_password)).setText(users.get(which).m_password);
					}
				}).show();
	}

	private void toast(String text) {
		Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_loginmanually1;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		MsgApplication app = (MsgApplication) getApplicationObj();
		if (taskId == TASK_QUICK) {
			// 快速注册后以固定密码登录，与LoginManuallyFragment1相同
			UIFServiceData data = UserManager.getInstance().quickRegisterUser();
			return UIFErrorManager.isSuccess(data) ? app.login(data.getData().toString(), "1234", true, true) : data;
		}
		return app.login((String) datas[0], (String) datas[1], true, true);
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (UIFErrorManager.isSuccess(data)) {
			getCommandTransferManager().command(getActivityObj().getActivateFragmentCommand(), 0, getActivityObj().getFirstFragmentData());
		} else {
			toast(data.getMessage());
		}
	}

	@Override
	public void cancelTask() {
	}
}
