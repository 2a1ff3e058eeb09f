/*
 * Shows the name (m_firstName) and phone (m_lastName) of UserManager's current user and saves
 * edits as background tasks, with itself as the callback so the fragment need not route the
 * results. The task id tells doAsyncTask whether to call bindPhone or userSign. After a successful
 * save, show reads the user again to refresh both labels.
 */
package com.melvalor.msg.mainapp.fragment;

import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.UserEntity;
import com.melvalor.msg.manager.UserManager;
import com.melvalor.msg.util.Utility;

/**
 * 设置界面（ConfigureFragment1 和 ConfigureFragment）的姓名和手机两行：显示用户的值，
 * 提交时经 UserManager 保存（姓名即签名，手机即绑定的手机号），显示服务器的消息和新值。
 */
class ConfigureUserRows implements UIFAsyncTaskAction {

	private static final int TASK_SAVE_NAME = 200;
	private static final int TASK_SAVE_PHONE = 300;

	private final UIFBodyFragment mFragment;

	ConfigureUserRows(UIFBodyFragment fragment) {
		mFragment = fragment;
		// Runs in the constructor, so the fragment's views must exist before this object is built.
		show();
	}

	private void show() {
		UserEntity user = UserManager.getInstance().getUser();
		((TextView) mFragment.findViewById(R.id.configure_name_text)).setText(user.m_firstName);
		((TextView) mFragment.findViewById(R.id.configure_phone_text)).setText(user.m_lastName);
	}

	/** 提交编辑框中的值；同个人资料界面一样拒绝空姓名和格式不正确的手机号，此时返回 false */
	boolean submit(boolean phone) {
		String value = ((EditText) mFragment.findViewById(phone ? R.id.configure_phone_edittext
				: R.id.configure_name_edittext)).getText().toString().trim();
		// The phone check runs before the empty check, so an empty phone gets the format message
		// if isPhoneNumber rejects it. An empty name is refused with no message.
		if (phone && !Utility.isPhoneNumber(value)) {
			Toast.makeText(mFragment.getActivity().getApplicationContext(), "手机号格式不正确", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (value.equals("")) {
			return false;
		}
		mFragment.getAsyncTaskManager().execute(phone ? TASK_SAVE_PHONE : TASK_SAVE_NAME, "正在提交请求...",
				new Object[] { value }, this);
		// true only means the task has started. The server can still reject the value, and
		// doUpdateWindow then shows its message.
		return true;
	}

	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		return taskId == TASK_SAVE_PHONE ? UserManager.getInstance().bindPhone((String) datas[0])
				: UserManager.getInstance().userSign((String) datas[0]);
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		// The message is shown for success and failure alike. Only success refreshes the labels.
		Toast.makeText(mFragment.getActivity().getApplicationContext(), data.getMessage(), Toast.LENGTH_SHORT).show();
		if (UIFErrorManager.isSuccess(data)) {
			show();
		}
	}

	@Override
	public void cancelTask() {
	}
}
