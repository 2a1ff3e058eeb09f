/*
 * First step of password recovery: takes a phone number and forwards it, trimmed, to the second
 * step through the COMMAND_RECOVER_PW2 command. The command's data argument is what the next step
 * receives in setData, where it is cast to String, so it must stay a plain string. The back button
 * returns to the previous screen.
 */
package com.melvalor.msg.mainapp.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.msg.R;

public class UserPWRecoveryFragment1 extends UIFBodyFragment {

	private String mRecover2 = null;
	public UserPWRecoveryFragment1(UIFCommand command,
			UIFApplicationActivity applicationActivity) {
		super(command, applicationActivity);
		mRecover2 = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_RECOVER_PW2");
	}

	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.myOnCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		findViewById(R.id.recoverypass1_topbar_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getCommandTransferManager().previous();
			}
		});
		findViewById(R.id.recoverypass1_getauth_btn).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only emptiness after trimming is checked here; a number of spaces counts as
				// empty, and no format check is done.
				if(((EditText)findViewById(R.id.recoverypass1_phone)).getText().toString().trim().equals("")){
					Toast.makeText(getActivity().getApplicationContext(), "手机号不能为空", Toast.LENGTH_SHORT).show();
				}else{
					// The trimmed value is sent, so the next step gets the number without the
					// spaces the empty check ignored.
					getCommandTransferManager().command(mRecover2, ((EditText)findViewById(R.id.recoverypass1_phone)).getText().toString().trim());
				}
			}
		});
	}

	@Override
	protected int getLayoutId() {
		return R.layout.fragment_main_userpwrecovery_step1;
	}

	

}
