/*
 * Checks for a client update when the screen is created, then either sends the user to the
 * download page or moves on to login. Task 3 asks ServerService for the latest client, and
 * doUpdateWindow compares its version with the installed one through Utility.isHigherVersion. A
 * forced update shows a message, then opens the update URL in a browser and finishes the activity.
 * An optional update asks for confirmation: one button does the same, the other continues to
 * login. When no newer version is found the user continues at once. A failed check shows the error
 * and, through this fragment's own doMessageAction, finishes the activity.
 */
package com.melvalor.msg.mainapp.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskAction;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.message.UIFMessageAction;
import com.melvalor.android.engine.view.dialog.UIFConfirmDialogWraper;
import com.melvalor.android.engine.view.dialog.UIFDialogTask;
import com.melvalor.msg.R;
import com.melvalor.msg.entity.ClientUpdateEntity;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.system.MsgSystemManager;
import com.melvalor.msg.system.MsgSystemOperationFragment;
import com.melvalor.msg.util.Utility;

public class UpgradeFragment extends MsgSystemOperationFragment implements UIFMessageAction,UIFAsyncTaskAction{
	
	String m_command_help_welcome = null;
	private String m_command_register=null;
	private String m_command_phone_register=null;
	private String m_command_login = null;
	
	public UpgradeFragment(UIFCommand command, UIFApplicationActivity applicationActivity) {
		super(command, applicationActivity);
		m_command_help_welcome = UIFCommand.getFullCommandName(getCurrentPackage(), "COMMAND_WELCOME_HELPER");
		this.m_command_register = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_NEWUSER");
		this.m_command_phone_register = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_PHONE_NEWUSER");
		m_command_login = UIFCommand.getFullCommandName(this.getCurrentPackage(), "COMMAND_LOGIN");
	}
	
	@Override
	protected View myOnCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.myOnCreateView(inflater, container, savedInstanceState);
		this.getAsyncTaskManager().execute(3, this.getStringById(R.string.message_operation_update), null, this);
		return view;
	}
	
	@Override
	public UIFServiceData doAsyncTask(Object[] datas, int taskId) {
		// Runs the same update check whatever the task id.
		return ServerService.getInstance().checkClientUpdate();
	}

	@Override
	public void doUpdateWindow(final UIFServiceData data, int taskId) {
		if(UIFErrorManager.isSuccess(data)){
			// Only a successful result is cast to ClientUpdateEntity.
			final ClientUpdateEntity update = (ClientUpdateEntity)data.getData();
			String currentVersion = MsgSystemManager.getInstance().getVersion();
			// When isHigherVersion is false the user goes straight on to login through
			// buildFirstView.
			if(Utility.isHigherVersion(update.version,currentVersion)){
				if(update.forced){//强制升级
					//升级，跳转升级页面，并且结束程序
					this.getMessageManager().showMessageAndDoSth(getStringById(R.string.dialog_confirm_message_forceupgrade), new UIFMessageAction(){
						@Override
						public void doMessageAction() {
							Uri uriUrl = Uri.parse(update.url);				   
							Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
							startActivity(launchBrowser);
							// The activity is finished right after the browser is launched, so the
							// app does not continue past a forced update.
							quit();
						}
					});
				}else{
					UIFConfirmDialogWraper dialogWraper = new UIFConfirmDialogWraper(
							this.getActivityObj(),
							getStringById(R.string.dialog_confirm_message_upgrade)+"?");
					// buttonTask1 accepts the upgrade and buttonTask2 declines it; each cancels
					// the dialog first.
					Dialog dialogTemp = dialogWraper.getNextDialog(-1, null, new UIFDialogTask(){
						@Override
						public void buttonTask1(Dialog dialog) {
							getDialogManager().cancelDialog(dialog);
							Uri uriUrl = Uri.parse(update.url);				   
							Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
							startActivity(launchBrowser);
							quit();
							
						}
	
						@Override
						public void buttonTask2(Dialog dialog) {
							getDialogManager().cancelDialog(dialog);
							buildFirstView();
							
						}});
					getDialogManager().showDialog(dialogTemp);
				}
			}else{
				buildFirstView();
			}
			
		}else{
			// Passing this makes the message's action call doMessageAction below, which finishes
			// the activity.
			this.getMessageManager().showMessageAndDoSth(data.getMessage(),this);
		}
	}
	
	private void quit(){
		this.getActivity().finish();
	}
	
	protected void buildFirstView(){
		// Sends the login command with Integer 0 as its data; both the declined and the not-needed
		// paths end here.
		this.getCommandTransferManager().command(m_command_login, Integer.valueOf(0));
	}


	@Override
	public void doMessageAction() {
		getActivity().finish();
	}


	@Override
	public void cancelTask() {
		
	}
	
	

	/**
	 * Both top and bottom areas are reported as not visible and the layout is fragment_blank, so
	 * this screen shows only its messages and dialogs.
	 */
	@Override
	public boolean isTopVisible() {
		return false;
	}

	@Override
	public boolean isBottomVisible() {
		return false;
	}
	
	@Override
	protected int getLayoutId() {
		return R.layout.fragment_blank;
	}
}
