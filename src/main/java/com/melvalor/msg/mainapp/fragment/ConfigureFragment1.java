/*
 * Builds the settings screen that the host MainActivity1 shows with its sliding menu enabled. It
 * sets up several controls: a floating-window switch that writes the static
 * FloatService.ISINDESKTOP flag, inline name and phone edit rows saved through ConfigureUserRows,
 * a change-password dialog, an auto-login switch kept by MsgConfigureManager, and a confirmed
 * logout that sends a command. The password dialog validates its input and then queues
 * TASK_CHANGE_PWD with the async task manager. doAsyncTask turns that task id and the new password
 * into a service result, and doUpdateWindow reports it as a toast. The current user name, a hint
 * for default accounts and the app version are filled in last.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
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
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.UserEntity;
import com.melvalor.msg.mainapp.app.FloatService;
import com.melvalor.msg.mainapp.app.MainActivity1;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.system.MsgConfigureManager;
import com.slidingmenu.lib.SlidingMenu;

/**
 * 设置Fragment
 */
public class ConfigureFragment1 extends UIFBodyFragment implements
		UIFAsyncTaskAction {

	/**
	 * Sliding menu of the host activity, captured in myOnCreateView and toggled by the sliding
	 * button; it stays null until the view is created.
	 */
	private SlidingMenu sm = null;

	/**
	 * Task id queued with the async task manager and matched again in doAsyncTask and
	 * doUpdateWindow, so all three must agree.
	 */
	private static final int TASK_CHANGE_PWD = 100;

	/**
	 * Built once in the constructor from "main" and "COMMAND_SYSTEM_LOGOUT", and sent only when
	 * the logout dialog is confirmed.
	 */
	private String mLogoutCommand = null;

	public ConfigureFragment1(UIFCommand command, UIFApplicationActivity activity) {
		super(command, activity);
		this.mLogoutCommand = UIFCommand.getFullCommandName("main", "COMMAND_SYSTEM_LOGOUT");
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The host must be a MainActivity1, or the cast throws ClassCastException. Sliding is
		// switched back on here because the contact edit screen turns it off.
		MainActivity1 activity = (MainActivity1) this.getActivity();
		sm = activity.getSlidingMenu();
		sm.setSlidingEnabled(true);
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// 浮窗控制
		final ToggleButton floatbutton = (ToggleButton) this
				.findViewById(R.id.configure_floatwindow_ctrl);
		// The listener is attached before the setChecked(true) below, so restoring a true flag
		// also runs it: the on background is applied and the flag is rewritten with the same
		// value.
		floatbutton
				.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						if (isChecked) {
							FloatService.ISINDESKTOP = true;
							buttonView
									.setBackgroundResource(R.drawable.ic_switch_bg_on);
						} else {
							FloatService.ISINDESKTOP = false;
							buttonView
									.setBackgroundResource(R.drawable.ic_switch_bg_off);
						}
					}
				});
		if (FloatService.ISINDESKTOP) {
			floatbutton.setChecked(true);
		}

		this.findViewById(R.id.sliding_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						sm.toggle();
					}
				});

		// 姓名和手机两行显示用户的值，第二次按下（提交）时保存
		final ConfigureUserRows rows = new ConfigureUserRows(this);

		// 姓名按钮动画
		final ImageButton namebtn = (ImageButton) this
				.findViewById(R.id.configure_name_btn);
		// The visibility of the edit text holds the row's mode: GONE means display mode, and a tap
		// opens the editor. Otherwise the tap is a submit, and if rows.submit(false) returns false
		// the editor stays open with the submit icon, so the user can correct the input.
		namebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (findViewById(R.id.configure_name_edittext).getVisibility() == View.GONE) {
					findViewById(R.id.configure_name_text).startAnimation(
							AnimationUtils.loadAnimation(getActivity(),
									R.anim.slide_out_left_setting));
					findViewById(R.id.configure_name_edittext).startAnimation(
							AnimationUtils.loadAnimation(getActivity(),
									R.anim.slide_in_right_setting));

					findViewById(R.id.configure_name_edittext).setVisibility(
							View.VISIBLE);
					findViewById(R.id.configure_name_text).setVisibility(
							View.GONE);
					((ImageButton) v).setImageResource(R.drawable.ic_submit_dark);
					findViewById(R.id.configure_name_edittext)
							.setFocusable(true);
					findViewById(R.id.configure_name_edittext).requestFocus();
				} else {
					if (!rows.submit(false)) {
						return;
					}
					findViewById(R.id.configure_name_text).startAnimation(
							AnimationUtils.loadAnimation(getActivity(),
									R.anim.slide_in_left_setting));
					findViewById(R.id.configure_name_edittext).startAnimation(
							AnimationUtils.loadAnimation(getActivity(),
									R.anim.slide_out_right_setting));

					findViewById(R.id.configure_name_edittext).setVisibility(
							View.GONE);
					findViewById(R.id.configure_name_text).setVisibility(
							View.VISIBLE);
					((ImageButton) v).setImageResource(R.drawable.ic_edit);
				}
			}
		});

		final EditText nameedit = (EditText) this
				.findViewById(R.id.configure_name_edittext);
		// A Handler made in this callback runs the block 100 ms later with the captured view and
		// focus state. Gaining focus shows the soft keyboard, and losing it hides the keyboard for
		// that view's window.
		nameedit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean isFocus) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (isFocus) {
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
									InputMethodManager.HIDE_NOT_ALWAYS);
						} else {
							imm.hideSoftInputFromWindow(v.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}, 100);
			}
		});

		// 手机按钮动画
		final ImageButton phonebtn = (ImageButton) this
				.findViewById(R.id.configure_phone_btn);
		// Same display/edit switch as the name row, but the save goes through rows.submit(true).
		phonebtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (findViewById(R.id.configure_phone_edittext).getVisibility() == View.GONE) {
					findViewById(R.id.configure_phone_text).startAnimation(
							AnimationUtils.loadAnimation(getActivity(),
									R.anim.slide_out_left_setting));
					findViewById(R.id.configure_phone_edittext).startAnimation(
							AnimationUtils.loadAnimation(getActivity(),
									R.anim.slide_in_right_setting));

					findViewById(R.id.configure_phone_edittext).setVisibility(
							View.VISIBLE);
					findViewById(R.id.configure_phone_text).setVisibility(
							View.GONE);
					((ImageButton) v).setImageResource(R.drawable.ic_submit_dark);
					findViewById(R.id.configure_phone_edittext)
							.setFocusable(true);
					findViewById(R.id.configure_phone_edittext).requestFocus();
				} else {
					if (!rows.submit(true)) {
						return;
					}
					findViewById(R.id.configure_phone_text).startAnimation(
							AnimationUtils.loadAnimation(getActivity(),
									R.anim.slide_in_left_setting));
					findViewById(R.id.configure_phone_edittext).startAnimation(
							AnimationUtils.loadAnimation(getActivity(),
									R.anim.slide_out_right_setting));

					findViewById(R.id.configure_phone_edittext).setVisibility(
							View.GONE);
					findViewById(R.id.configure_phone_text).setVisibility(
							View.VISIBLE);
					((ImageButton) v).setImageResource(R.drawable.ic_edit);
				}
			}
		});

		final EditText phoneedit = (EditText) this
				.findViewById(R.id.configure_phone_edittext);
		// Same delayed keyboard show/hide as the name field.
		phoneedit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(final View v, final boolean isFocus) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						InputMethodManager imm = (InputMethodManager) getActivity()
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						if (isFocus) {
							imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
									InputMethodManager.HIDE_NOT_ALWAYS);
						} else {
							imm.hideSoftInputFromWindow(v.getWindowToken(),
									InputMethodManager.HIDE_NOT_ALWAYS);
						}
					}
				}, 100);
			}
		});

		// 修改密码
		ViewGroup changepwd = (ViewGroup) this
				.findViewById(R.id.configure_password);
		changepwd
				.setOnClickListener(new ViewGroup.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The layout and the Dialog are created anew on every tap, so the three
						// password fields always start empty.
						final ViewGroup vg = (ViewGroup) ConfigureFragment1.this
								.getInflater().inflate(
										R.layout.dialog_changepassword1, null);
						final Dialog dialog = new Dialog(
								ConfigureFragment1.this.getActivity(),
								R.style.MsgDialog);
						vg.findViewById(R.id.ok).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										String pwd = ((EditText) vg
												.findViewById(R.id.pwd1))
												.getText().toString();
										String pwd2 = ((EditText) vg
												.findViewById(R.id.pwd2))
												.getText().toString();
										String pwdNew = ((EditText) vg
												.findViewById(R.id.pwd_new))
												.getText().toString();
										// Checks run in a fixed order and stop at the first
										// failure: empty fields, then the old password, then
										// length, then match. Example: with a correct old password
										// and "123" typed twice, the length toast appears before
										// the match check runs. With "1234" and "12345", the
										// length check passes and the mismatch toast is shown.
										if (pwd.equals("") || pwd2.equals("")
												|| pwdNew.equals("")) {
											Toast.makeText(
													getActivity()
															.getApplicationContext(),
													"密码不能为空",
													Toast.LENGTH_SHORT).show();
											return;
										}
										// The old password is checked against the password held on
										// the system manager's current user, with no server round
										// trip.
										String userPwd = ConfigureFragment1.this
												.getSystemManager().getUser().m_password;
										if (!pwd.equals(userPwd)) {
											Toast.makeText(
													getActivity()
															.getApplicationContext(),
													"原密码不正确",
													Toast.LENGTH_SHORT).show();
											return;
										}
										if (pwd2.length() < 4
												|| pwdNew.length() < 4) {
											Toast.makeText(
													getActivity()
															.getApplicationContext(),
													"密码不能小于4位",
													Toast.LENGTH_SHORT).show();
											return;
										}
										if (!pwd2.equals(pwdNew)) {
											Toast.makeText(
													getActivity()
															.getApplicationContext(),
													"两次密码不一致",
													Toast.LENGTH_SHORT).show();
											return;
										}

										// Only the new password goes into the data array, and
										// doAsyncTask reads it back as datas[0]. The dialog closes
										// right after the task is queued, so the outcome appears
										// as a toast from doUpdateWindow.
										ConfigureFragment1.this
												.getAsyncTaskManager()
												.execute(
														TASK_CHANGE_PWD,
														"正在修改密码...",
														new Object[] { pwdNew },
														ConfigureFragment1.this);
										dialog.dismiss();
									}
								});
						vg.findViewById(R.id.cancel).setOnClickListener(
								new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								});
						dialog.setContentView(vg);
						dialog.show();
					}
				});

		// 自动登录
		if (this.getConfigureManager().getBooleanAttribute(
				MsgConfigureManager.CONFIG_AUTOLOGIN)) {
			this.findViewById(R.id.auto_login).setBackgroundResource(
					R.drawable.ic_switch_bg_on);
		}
		this.findViewById(R.id.auto_login).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The stored value is read again on each click, so the switch follows
						// saved state rather than its own look. Turning it on saves the current
						// user's name and password.
						boolean isAutoLogin = getConfigureManager()
								.getBooleanAttribute(
										MsgConfigureManager.CONFIG_AUTOLOGIN);
						if (!isAutoLogin) {
							((MsgConfigureManager) ConfigureFragment1.this
									.getConfigureManager())
									.setAutoLogin(
											ConfigureFragment1.this
													.getSystemManager()
													.getUser().m_userName,
											ConfigureFragment1.this
													.getSystemManager()
													.getUser().m_password);
							v.setBackgroundResource(R.drawable.ic_switch_bg_on);
						} else {
							((MsgConfigureManager) ConfigureFragment1.this
									.getConfigureManager()).setNotAutoLogin();
							v.setBackgroundResource(R.drawable.ic_switch_bg_off);
						}

					}
				});

		// 注销
		this.findViewById(R.id.configure_logout_btn).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Only the positive button sends the logout command. The negative listener
						// is empty, so cancelling just closes the dialog.
						new AlertDialog.Builder(getActivity())
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle("提示")
								.setMessage("确认注销?")
								.setPositiveButton(
										"确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												getCommandTransferManager()
														.command(mLogoutCommand);
											}
										})
								.setNegativeButton(
										"取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
											}
										}).show();
					}
				});

		UserEntity e = UserManager.getInstance().getUser();
		((TextView) this.findViewById(R.id.current_username))
				.setText(e.m_userName);

		// 只允许默认用户能看到初始密码
		String userNamePrefix = e.m_userName;
		// The first five characters are compared, and names of five or fewer characters are
		// compared whole. Example: "kaoke123" becomes "kaoke" and shows the hint, while "kaok"
		// does not.
		if (e.m_userName.length() > 5) {
			userNamePrefix = e.m_userName.substring(0, 5);
		}

		if (userNamePrefix.equals("kaoke")) {
			this.findViewById(R.id.current_pwd).setVisibility(View.VISIBLE);
			((TextView) this.findViewById(R.id.current_pwd)).setText("初始密码1234");
		}

		// If the package lookup fails, the version stays empty and the label is blank.
		String version = "";
		try {
			PackageInfo pi = this.getActivity().getPackageManager()
					.getPackageInfo(this.getActivity().getPackageName(), 0);
			version = pi.versionName;
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		((TextView) this.findViewById(R.id.current_version))
				.setText(version);

	}


	/**
	 * Nothing to undo; the only task is the password change.
	 */
	@Override
	public void cancelTask() {
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// Unknown task ids leave the result null.
		UIFServiceData data = null;
		switch (taskId) {
		case TASK_CHANGE_PWD:
			data = UserManager.getInstance().changePW((String) datas[0]);
			break;
		default:
			break;
		}
		return data;
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		switch (taskId) {
		case TASK_CHANGE_PWD:
			// On failure, the service message from the result is shown; on success, a fixed text
			// is shown.
			if (!UIFErrorManager.isSuccess(data)) {
				Toast.makeText(getActivity().getApplicationContext(),
						data.getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getActivity().getApplicationContext(), "更改密码成功",
						Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}

	}

	@Override
	protected int getLayoutId() {
		// Layout inflated by the base fragment's view creation.
		return R.layout.fragment_main_configure1;
	}

}
