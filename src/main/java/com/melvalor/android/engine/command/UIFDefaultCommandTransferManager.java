/*
 * Adds a dialog manager to the base transfer manager, which gets the command manager, activity and
 * log manager; subclasses reach the dialog manager through getDialogManager.
 */
package com.melvalor.android.engine.command;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.dialog.UIFDialogManager;
import com.melvalor.android.engine.log.UIFLogManager;

/**
 * 默认的页面跳转管理器
 */
public class UIFDefaultCommandTransferManager extends UIFCommandTransferManager
{
	private UIFDialogManager m_dialogManager = null;

	public UIFDefaultCommandTransferManager(UIFCommandManager in_CommandManager, UIFDialogManager in_DialogManager,
			UIFApplicationActivity in_Activity, UIFLogManager in_LogManager)
	{
		super(in_CommandManager, in_Activity, in_LogManager);
		m_dialogManager = in_DialogManager;
	}

	protected UIFDialogManager getDialogManager()
	{
		return m_dialogManager;
	}
}
