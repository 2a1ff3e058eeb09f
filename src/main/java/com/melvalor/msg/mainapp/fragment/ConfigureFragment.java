/*
 * Sets up the settings screen once the activity exists. It holds a float-window switch, inline
 * editing of name and phone delegated to ConfigureUserRows, a change-password dialog, an
 * auto-login switch stored in MsgConfigureManager, a confirmed logout command, and labels for the
 * current user and the app version. The dialog validates input before running the change as a
 * background task. This fragment is the async callback only for the password change. Name and
 * phone saves report back to ConfigureUserRows instead.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.UserEntity;
import com.melvalor.msg.mainapp.app.FloatService;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.system.MsgBodyWithTopBottomFragment;
import com.melvalor.msg.system.MsgConfigureManager;

/**
 * 设置（MainActivity 一级界面）：与 ConfigureFragment1 同一界面，但不依赖侧滑菜单。
 * 姓名和手机、修改密码、自动登录、浮窗开关、注销、当前用户和版本。
 */
public class ConfigureFragment extends MsgBodyWithTopBottomFragment implements UIFAsyncTaskAction {

	/**
	 * Id of the only task this fragment runs itself, so doAsyncTask and doUpdateWindow never check
	 * it. ConfigureUserRows uses its own ids, 200 and 300.
	 */
	private static final int TASK_CHANGE_PWD = 100;

	public ConfigureFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		findViewById(R.id.sliding_btn).setVisibility(View.GONE);
		final MsgConfigureManager conf = (MsgConfigureManager) getConfigureManager();
		// The user is read once here and used only for the username and initial-password labels at
		// the end.
		final UserEntity user = UserManager.getInstance().getUser();

		// 浮窗控制
		ToggleButton floatbutton = (ToggleButton) findViewById(R.id.configure_floatwindow_ctrl);
		floatbutton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton v, boolean isChecked) {
				// The switch writes the static FloatService.ISINDESKTOP directly and swaps its own
				// background to match.
				FloatService.ISINDESKTOP = isChecked;
				v.setBackgroundResource(isChecked ? R.drawable.ic_switch_bg_on : R.drawable.ic_switch_bg_off);
			}
		});
		// setChecked only fires the listener when the state changes. If ISINDESKTOP is false and
		// the button is already unchecked, the background stays as the layout set it.
		floatbutton.setChecked(FloatService.ISINDESKTOP);

		// 姓名和手机：按钮在显示和编辑之间切换，编辑时按下即提交
		final ConfigureUserRows rows = new ConfigureUserRows(this);
		View.OnClickListener rowButton = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One listener serves both rows. The id of the clicked button picks which edit box
				// and label pair to toggle.
				boolean phone = v.getId() == R.id.configure_phone_btn;
				View edit = findViewById(phone ? R.id.configure_phone_edittext : R.id.configure_name_edittext);
				boolean editing = edit.getVisibility() == View.VISIBLE;
				// In edit mode, a rejected submit leaves the row editing so the user can correct
				// it. A submit that starts returns the row to display mode at once, before the
				// server answers.
				if (editing && !rows.submit(phone)) {
					return;
				}
				edit.setVisibility(editing ? View.GONE : View.VISIBLE);
				findViewById(phone ? R.id.configure_phone_text : R.id.configure_name_text)
						.setVisibility(editing ? View.VISIBLE : View.GONE);
				((ImageButton) v).setImageResource(editing ? R.drawable.ic_edit : R.drawable.ic_submit_dark);
				// Focus is requested in both directions. When leaving edit mode the box is already
				// GONE.
				edit.requestFocus();
			}
		};
		findViewById(R.id.configure_name_btn).setOnClickListener(rowButton);
		findViewById(R.id.configure_phone_btn).setOnClickListener(rowButton);

		// 修改密码
		findViewById(R.id.configure_password).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ViewGroup vg = (ViewGroup) getInflater().inflate(R.layout.dialog_changepassword1, null);
				final Dialog dialog = new Dialog(getActivity(), R.style.MsgDialog);
				vg.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View b) {
						String pwd = ((EditText) vg.findViewById(R.id.pwd1)).getText().toString();
						String pwd2 = ((EditText) vg.findViewById(R.id.pwd2)).getText().toString();
						String pwdNew = ((EditText) vg.findViewById(R.id.pwd_new)).getText().toString();
						// Checks run in order and the first failure wins. For example, with the
						// old password right, pwd2 "abc" and pwd_new "abcd", the message is "too
						// short" and not "mismatch". Only pwd2's length is checked, but the final
						// equality check makes pwd_new the same length. The old password is
						// compared with the system manager's user.
						String error = pwd.equals("") || pwd2.equals("") || pwdNew.equals("") ? "密码不能为空"
								: !pwd.equals(getSystemManager().getUser().m_password) ? "原密码不正确"
								: pwd2.length() < 4 ? "密码不能小于4位" : !pwd2.equals(pwdNew) ? "两次密码不一致" : null;
						if (error != null) {
							Toast.makeText(getActivityObj().getApplicationContext(), error, Toast.LENGTH_SHORT).show();
							return;
						}
						// Only pwd_new is sent. The dialog is dismissed only when the input
						// passes, so mistakes keep it open with the fields filled.
						getAsyncTaskManager().execute(TASK_CHANGE_PWD, "正在修改密码...", new Object[] { pwdNew },
								ConfigureFragment.this);
						dialog.dismiss();
					}
				});
				vg.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View b) {
						dialog.dismiss();
					}
				});
				dialog.setContentView(vg);
				dialog.show();
			}
		});

		// 自动登录
		View auto = findViewById(R.id.auto_login);
		auto.setBackgroundResource(conf.getBooleanAttribute(MsgConfigureManager.CONFIG_AUTOLOGIN)
				? R.drawable.ic_switch_bg_on : R.drawable.ic_switch_bg_off);
		auto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The state is read from the configuration on each click, not from the view's
				// background, so the two cannot drift apart.
				if (!conf.getBooleanAttribute(MsgConfigureManager.CONFIG_AUTOLOGIN)) {
					// Turning auto-login on stores the current user's name and password in the
					// configuration.
					conf.setAutoLogin(getSystemManager().getUser().m_userName, getSystemManager().getUser().m_password);
					v.setBackgroundResource(R.drawable.ic_switch_bg_on);
				} else {
					conf.setNotAutoLogin();
					v.setBackgroundResource(R.drawable.ic_switch_bg_off);
				}
			}
		});

		// 注销
		findViewById(R.id.configure_logout_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert).setTitle("提示")
						.setMessage("确认注销?").setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Logout is not done here. It is dispatched as the
								// package-qualified COMMAND_SYSTEM_LOGOUT command through the
								// command transfer manager.
								getCommandTransferManager().command(
										UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_SYSTEM_LOGOUT"));
							}
						}).setNegativeButton("取消", null).show();
			}
		});

		((TextView) findViewById(R.id.current_username)).setText(user.m_userName);
		// 只允许默认用户能看到初始密码
		if (user.m_userName.startsWith("kaoke")) {
			findViewById(R.id.current_pwd).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.current_pwd)).setText("初始密码1234");
		}
		// The version label stays empty if the package lookup fails.
		String version = "";
		try {
			version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		((TextView) findViewById(R.id.current_version)).setText(version);
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// datas[0] is pwd_new from the dialog.
		return UserManager.getInstance().changePW((String) datas[0]);
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		// Success shows a fixed message. Failure shows the result's own message.
		Toast.makeText(getActivityObj().getApplicationContext(),
				UIFErrorManager.isSuccess(data) ? "更改密码成功" : data.getMessage(), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void cancelTask() {
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_configure1;
	}
}
