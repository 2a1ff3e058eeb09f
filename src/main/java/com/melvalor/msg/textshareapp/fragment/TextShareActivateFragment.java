/*
 * Loading page for share programs. On success it goes straight to the host activity's main command
 * and passes along the host's first fragment data; every failure is left to the parent's handling.
 */
package com.melvalor.msg.textshareapp.fragment;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.mainapp.fragment.ApplicationActivateFragment;

/**
 * 分享程序的加载数据界面（文本分享、图片分享共用）。
 * 与ApplicationActivateFragment相同，但不转换MainActivity1：成功后转到宿主的主命令，
 * 并带上宿主的分享数据（登录途中可能丢失，故从宿主取）。
 */
public class TextShareActivateFragment extends ApplicationActivateFragment {

	public TextShareActivateFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	public void doUpdateWindow(UIFServiceData data, int taskId) {
		if (UIFErrorManager.isSuccess(data)) {
			// The target is whatever main command the host reports rather than a fixed command, so
			// one page can serve any host.
			getCommandTransferManager().command(getActivityObj().getMainFragmentCommand(), getActivityObj().getFirstFragmentData());
		} else {
			super.doUpdateWindow(data, taskId);
		}
	}
}
