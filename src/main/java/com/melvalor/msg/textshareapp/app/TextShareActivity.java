/*
 * Hosts the text-sharing screen. The constructor binds the activity to the text-share application
 * object from MsgSystemManager and lends itself to the main application when that one has no
 * activity yet. It then builds the dialog, message, async-task and command-transfer managers. On
 * create, the title and text from the launching intent are wrapped into a TextShareEntity before
 * the base setup runs. The fixed command names are handed to the base class through the overridden
 * getters, and only the top border fragment is registered and handled.
 */
package com.melvalor.msg.textshareapp.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.melvalor.android.engine.asynctask.UIFAsyncTaskManager;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.command.UIFDefaultCommandTransferManager;
import com.melvalor.android.engine.dialog.UIFDialogManager;
import com.melvalor.android.engine.fragment.UIFBorderFragment;
import com.melvalor.android.engine.message.UIFMessageManager;
import com.melvalor.msg.R;
import com.melvalor.msg.system.MsgActivity;
import com.melvalor.msg.system.MsgSystemManager;

/**
 * 文本分享界面
 *
 */
public class TextShareActivity extends MsgActivity {
	
	/**
	 * Stays null when the launching intent carries no extras; otherwise holds the TextShareEntity
	 * returned as the first fragment's data.
	 */
	Object m_data = null;
	/**
	 * Each command name is built by UIFCommand.getFullCommandName from the scope "main" and a key,
	 * is fixed per instance, and is only read through the getters below.
	 */
	private String m_startupCommand = UIFCommand.getFullCommandName("main", "COMMAND_TEXTSHARE_UPGRADE"); // 更新
	private String m_mainCommand = UIFCommand.getFullCommandName("main", "COMMAND_TEXTSHARE_TEXT"); 
	private String m_activateCommand = UIFCommand.getFullCommandName("main", "COMMAND_TEXTSHARE_ACTIVATE");
	private String m_loginmanuallyCommand = UIFCommand.getFullCommandName("main", "COMMAND_TEXTSHARE_LOGIN_MANUALLY");
	
	public TextShareActivity()
	{
		super();
		
		setSystemManager(MsgSystemManager.getInstance());
		setApplicationObj(getSystemManager().getApplicationByName("TEXTSHARE_APPNAME"));
		getApplicationObj().setActivity(this);
		// 主程序未启动时，版本、渠道和本地数据库借用本Activity
		if (getSystemManager().getApplicationByName(MsgSystemManager.APPNAME_MAIN).getActivity() == null)
			getSystemManager().getApplicationByName(MsgSystemManager.APPNAME_MAIN).setActivity(this);
		
		// The dialog manager must exist first, because the message, async-task and
		// command-transfer managers are each constructed with it.
		setDialogManager(new UIFDialogManager(this));
		setMessageManager(new UIFMessageManager(this, getDialogManager()));
		setAsyncTaskManager(new UIFAsyncTaskManager(this, getDialogManager()));
		setCommandTransferManager(new UIFDefaultCommandTransferManager(getCommandManager(), getDialogManager(), this, getLogManager()));
		
		getApplicationObj().storeCurrentCommand(null);
	}
	
	@Override
	public String getMainFragmentCommand() {
		return m_mainCommand;
	}
	
	@Override
	public String getFirstFragmentCommand() {
		return m_startupCommand;
	}

	@Override
	public Object getFirstFragmentData() {
		return m_data;
	}

	@Override
	public String getActivateFragmentCommand() {
		return m_activateCommand;
	}

	@Override
	public String getLoginManuallyCommand() {
		return m_loginmanuallyCommand;
	}
	
	/**
	 * 从启动的Intent中读取分享的标题和文本。
	 */
	protected void prepareData() {
	    // Works on a clone of the launching intent, so reading extras does not go through the
	    // activity's own intent object.
	    Intent intent = (Intent) getIntent().clone();
	    
	    Bundle bundle = intent.getExtras();	    
	    // Without extras m_data keeps its previous value, which is null on a fresh instance; with
	    // extras, a missing EXTRA_TITLE or EXTRA_TEXT key is passed on as null.
	    if (bundle != null)
	    {
		    String text = intent.getExtras().getString(Intent.EXTRA_TEXT);
		    String title = intent.getExtras().getString(Intent.EXTRA_TITLE);
		    
		    m_data = new TextShareEntity(title, text);
	    }
		
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		
	}
    
	@Override
	protected void myOnCreate(Bundle savedInstanceState) {
		// prepareData runs before super.myOnCreate so that m_data is already filled when the base
		// class setup runs.
		prepareData();
		
		super.myOnCreate(savedInstanceState);
	}
	
	@Override
	public void onMoveForeground(boolean is_new)
	{
	}
	
	@Override
	public void onMoveBackground()
	{
	}
	
	@Override
	protected int getLayoutId()
	{
		return R.layout.activity_textshare;
	}
	
	protected boolean isBottomVisible()
	{
		return false;
	}
	
	@Override
	public void onBorderFragmentEvent(UIFBorderFragment component, int event_id, Object data)
	{
		String name = component.getName();
		
		// Only events from the top border fragment are handled; events from any other border are
		// ignored.
		if (name.equals(TOPFRAGMENTNAME))
		{
			handleBarFragmentEvent(event_id, data);
		}
	}
	
	@Override
	protected String[] getAllBorderTags()
	{
		// Only the top border is listed, matching the event filter in onBorderFragmentEvent.
		return new String[] {TOPFRAGMENTNAME};
	}
}
