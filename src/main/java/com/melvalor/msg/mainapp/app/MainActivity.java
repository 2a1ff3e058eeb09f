/*
 * Main-screen activity that attaches itself to the messaging system's main application object and
 * builds its UI helper managers around one shared dialog manager. Events from the bottom and top
 * border fragments are routed by fragment name. A bottom-menu selection goes to the command
 * transfer manager when its command has a fragment class; otherwise quit and logout selections
 * open a confirm dialog. Moving to the foreground registers an event-update receiver, and moving
 * to the background unregisters it. For activated users, each of these moves also starts the
 * system service with a different mode string.
 */
package com.melvalor.msg.mainapp.app;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melvalor.android.engine.asynctask.UIFAsyncTaskManager;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.command.UIFDefaultCommandTransferManager;
import com.melvalor.android.engine.dialog.UIFDialogManager;
import com.melvalor.android.engine.fragment.UIFBorderFragment;
import com.melvalor.android.engine.message.UIFMessageManager;
import com.melvalor.android.engine.view.dialog.UIFConfirmDialogWraper;
import com.melvalor.android.engine.view.dialog.UIFDialogTask;
import com.melvalor.msg.R;
import com.melvalor.msg.manager.EventManager;
import com.melvalor.msg.system.MsgActivity;
import com.melvalor.msg.system.MsgBottomFragment;
import com.melvalor.msg.system.MsgSystemManager;

public class MainActivity extends MsgActivity {
	/**
	 * Full command names built from the "main" application and a command key. The four getters
	 * below return these fields or m_loginmanuallyCommand.
	 */
	private final String m_startupCommand = UIFCommand.getFullCommandName("main", "COMMAND_UPGRADE");
	private final String m_mainCommand = UIFCommand.getFullCommandName("main", "COMMAND_MENU1_MSG");
	private final String m_activateCommand = UIFCommand.getFullCommandName("main", "COMMAND_ACTIVATE");
	
	/**
	 * Menu commands that open a confirm dialog, paired with the system commands sent once the user
	 * confirms. handleNonFragmentCommand matches them with equals.
	 */
	private String m_quitMenuCommand = UIFCommand.getFullCommandName("main", "COMMAND_MENU2_QUIT");
	private String m_quitFragmentCommand = UIFCommand.getFullCommandName("main", "COMMAND_SYSTEM_QUIT");
	private String m_logoutMenuCommand = UIFCommand.getFullCommandName("main", "COMMAND_MENU2_LOGOUT");
	private String m_logoutFragmentCommand = UIFCommand.getFullCommandName("main", "COMMAND_SYSTEM_LOGOUT");
	private String m_loginmanuallyCommand = UIFCommand.getFullCommandName("main", "COMMAND_LOGIN_MANUALLY");
	
	/**
	 * Null whenever no receiver is registered, so the unregister call can tell whether there is
	 * anything to remove.
	 */
	private BroadcastReceiver m_broadcastReceiver = null;//event broadcast listener
	
	public MainActivity(){
		super();
		// Order matters here: the application object is looked up before setActivity is called on
		// it. The dialog manager is created before the message, async-task and command transfer
		// managers, because each of them receives it.
		this.setSystemManager(MsgSystemManager.getInstance());
		this.setApplicationObj(this.getSystemManager().getApplicationByName(MsgSystemManager.APPNAME_MAIN));
		this.getApplicationObj().setActivity(this);
		
		this.setDialogManager(new UIFDialogManager(this));
		this.setMessageManager(new UIFMessageManager(this, this.getDialogManager()));
		this.setAsyncTaskManager(new UIFAsyncTaskManager(this, this.getDialogManager()));
		this.setCommandTransferManager(new UIFDefaultCommandTransferManager(this.getCommandManager(), this.getDialogManager(), this, this.getLogManager()));
	}
	
	@Override
	public String getMainFragmentCommand(){
		return this.m_mainCommand;
	}
	
	@Override
	public String getFirstFragmentCommand(){
		return this.m_startupCommand;
	}
	
	@Override
	public String getActivateFragmentCommand(){
		return this.m_activateCommand;
	}
	
	@Override
	public String getLoginManuallyCommand(){
		return this.m_loginmanuallyCommand;
	}
	
	@Override
	protected void myOnCreate(Bundle savedInstanceState){
		super.myOnCreate(savedInstanceState);
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	protected void onMoveForeground(boolean newActivity){
		// A fresh receiver replaces the field on every foreground move. onMoveBackground is what
		// unregisters it and clears the field.
		this.registerEventBroadcastListener();//listen on event
		
		// Only activated users get the service. It runs in "unnotify" mode in the foreground and
		// in "notify" mode in the background.
		if(this.getApplicationObj().isActivated()){//activated user
			((MainApplication)this.getApplicationObj()).startSystemService("unnotify");
		}
	}
	
	@Override
	protected void onMoveBackground(){
		this.unregisterEventBroadcastListener();
		
		if(this.getApplicationObj().isActivated()){//activated user
			((MainApplication)this.getApplicationObj()).startSystemService("notify");
			// 设置中打开悬浮窗时在后台显示
			if (FloatService.ISINDESKTOP)
				((MainApplication)this.getApplicationObj()).startSystemService("floatwindow");
		}
	}
	
	/**
	 * Only the quit and logout menu commands act here, and any other command is ignored. In both
	 * dialogs, button 1 closes the dialog and then sends the matching system command through the
	 * transfer manager. Button 2 only closes the dialog.
	 */
	protected void handleNonFragmentCommand(String command){
		if(this.m_quitMenuCommand.equals(command)){
			UIFConfirmDialogWraper dialogWraper = new UIFConfirmDialogWraper(this, "确定要退出拷客？");
			final Dialog dialog = dialogWraper.getNextDialog(-1, null, new UIFDialogTask() {
				@Override
				public void buttonTask1(Dialog dialog) {
					getDialogManager().cancelDialog(dialog);
					getCommandTransferManager().command(m_quitFragmentCommand);
				}

				@Override
				public void buttonTask2(Dialog dialog) {
					getDialogManager().cancelDialog(dialog);
				}
			});
			this.getDialogManager().showDialog(dialog);
		}else if(this.m_logoutMenuCommand.equals(command)){
			UIFConfirmDialogWraper dialogWraper = new UIFConfirmDialogWraper(this, "确定要注销当前用户？");
			final Dialog dialog = dialogWraper.getNextDialog(-1, null, new UIFDialogTask() {
				@Override
				public void buttonTask1(Dialog dialog) {
					getDialogManager().cancelDialog(dialog);
					getCommandTransferManager().command(m_logoutFragmentCommand);
				}

				@Override
				public void buttonTask2(Dialog dialog) {
					getDialogManager().cancelDialog(dialog);
				}
			});
			this.getDialogManager().showDialog(dialog);
		}
	}
	
	@Override
	protected int getLayoutId(){
		return R.layout.activity_main;
	}
	
	private void registerEventBroadcastListener(){
		IntentFilter filter = new IntentFilter(SystemService.ACTION_UPDATE_EVENT);
		this.m_broadcastReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(Context context, Intent intent) {
				// Activation is checked again on each broadcast, not just when the receiver is
				// registered.
				if(getApplicationObj().isActivated()){
					EventManager.getInstance().informListener();//inform listeners of event update
				}
			}
		};
		
		this.registerReceiver(this.m_broadcastReceiver, filter);
	}
	
	private void unregisterEventBroadcastListener(){
		// The null check turns a repeated call into a no-op. Clearing the field records that
		// nothing is registered.
		if(this.m_broadcastReceiver != null){
			this.unregisterReceiver(this.m_broadcastReceiver);
			this.m_broadcastReceiver = null;
		}
	}

	@Override
	public void onBorderFragmentEvent(UIFBorderFragment fragment, int code, Object data) {
		// Only the bottom and top fragment names are routed, and events from any other fragment
		// are dropped. These are the two tags returned by getAllBorderTags.
		String name = fragment.getName();
		if(name.equals(MsgActivity.BOTTOMFRAGMENTNAME)){
			this.handleMenuFragmentEvent(code, data);
		}else if(name.equals(MsgActivity.TOPFRAGMENTNAME)){
			this.handleBarFragmentEvent(code, data);
		}
	}
	
	private void handleMenuFragmentEvent(int code, Object data){
		switch(code){
		// For EVENT_MENU, data is the selected command's full name. Other codes are ignored.
		case MsgBottomFragment.EVENT_MENU://select command
			String command = (String)data;
			UIFCommand com = this.getCommandManager().getCommand(command);
			// A command with a fragment class is passed to the transfer manager. One without a
			// fragment class, such as a quit or logout menu entry, falls through to
			// handleNonFragmentCommand.
			if(com.getFragmentClass() != null){//fragment command
				this.getCommandTransferManager().command(command);
			}else{//other command
				this.handleNonFragmentCommand(command);
			}
			break;
		}
	}

	@Override
	protected String[] getAllBorderTags() {
		// The bottom tag is listed first and the top tag second.
		return new String[]{MsgActivity.BOTTOMFRAGMENTNAME,MsgActivity.TOPFRAGMENTNAME};
	}
	
	
}
