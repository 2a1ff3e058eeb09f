/*
 * Shows a single message on a blank layout saying there is nothing to share, and closes the
 * hosting activity once the user confirms it.
 */
package com.melvalor.msg.textshareapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.message.UIFMessageAction;
import com.melvalor.msg.R;
import com.melvalor.msg.system.MsgSystemOperationFragment;

/**
 * 分享内容为空时的提示（没有文本，或图片不可用），确定后结束分享程序。
 */
public class TextSharePromptFragment extends MsgSystemOperationFragment implements UIFMessageAction {

	public TextSharePromptFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		// The view is built first so the page exists beneath the message; passing this as the
		// action makes doMessageAction run when the user confirms.
		getMessageManager().showMessageAndDoSth(getStringById(R.string.share_prompt_nothing), this);
		return view;
	}

	@Override
	public void doMessageAction() {
		// Finishes the whole activity, not just this page, which ends the share flow.
		getActivity().finish();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_blank;
	}
}
