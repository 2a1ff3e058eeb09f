/*
 * Static help page. When it is reached through the COMMAND_WELCOME_HELPER command, it also shows a
 * start button that sends the user to the current package's COMMAND_LOGIN command.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.View;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.msg.R;
import com.melvalor.msg.system.MsgBodyWithTopBottomFragment;

/**
 * 帮助页面（静态）。作为启动帮助（COMMAND_WELCOME_HELPER）时显示“开始使用”按钮，转到登录。
 */
public class HelpFragment extends MsgBodyWithTopBottomFragment {

	public HelpFragment(UIFCommand command, UIFApplicationActivity activityObj) {
		super(command, activityObj);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Under any other command, the start button keeps the visibility set in the layout.
		if ("COMMAND_WELCOME_HELPER".equals(getCommand().getCommandName())) {
			View start = findViewById(R.id.help_start);
			start.setVisibility(View.VISIBLE);
			start.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getCommandTransferManager().command(UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_LOGIN"));
				}
			});
		}
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_help;
	}
}
