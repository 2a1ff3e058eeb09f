/*
 * Holds per-application state for the system manager: the activity, the command manager, the
 * activation flag, and the current command with its page data. All of it lives only in memory, so
 * it survives an activity rebuild. Subclasses supply the name, doActivate and doDeActivate. The
 * system manager calls these and sets the flag through the package-private setter after a
 * successful doActivate or after doDeActivate. By default onSystemStatusWillChanged accepts every
 * change.
 */
package com.melvalor.android.engine.application;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.command.UIFCommandManager;
import com.melvalor.android.engine.config.UIFConfigureManager;
import com.melvalor.android.engine.error.UIFServiceData;

import java.util.List;

/**
 * 应用对象，保存在系统管理器中，Activity重建后仍然存在
 */
public abstract class UIFApplication
{
	private UIFSystemManager m_systemManager = null;
	private UIFApplicationActivity m_activity = null;
	private UIFCommandManager m_commandManager = null;
	/** 是否已激活，后台Timer线程也会读取 */
	private volatile boolean m_activated = false;
	/** 当前显示的命令和页面数据，只保存在内存中 */
	private UIFCommand m_currentCommand = null;
	private List m_activityData = null;

	public UIFApplication(UIFSystemManager in_Manager)
	{
		m_systemManager = in_Manager;
	}

	/**
	 * getApplicationByName matches against this value, so an application that returns null here is
	 * never found by name.
	 */
	public abstract String getApplicationName();

	/** 激活应用：加载数据，启动服务 */
	public abstract UIFServiceData doActivate();

	/** 反激活应用：停止服务，清理数据 */
	public abstract void doDeActivate();

	/** 系统状态即将改变，抛出异常则否决该改变 */
	public void onSystemStatusWillChanged(int in_OldStatus, int in_NewStatus) throws UIFApplicationStatusTransitException
	{
	}

	public UIFSystemManager getSystemManager()
	{
		return m_systemManager;
	}

	public UIFConfigureManager getConfigureManager()
	{
		return getSystemManager().getConfigureManager();
	}

	public UIFApplicationActivity getActivity()
	{
		return m_activity;
	}

	/**
	 * This is replaced on each activity rebuild. UIFSystemManager.getContext reads it to find a
	 * Context, so leaving it null hides this application from that search.
	 */
	public void setActivity(UIFApplicationActivity in_Activity)
	{
		m_activity = in_Activity;
	}

	public UIFCommandManager getCommandManager()
	{
		return m_commandManager;
	}

	public void setCommandManager(UIFCommandManager in_CommandManager)
	{
		m_commandManager = in_CommandManager;
	}

	public boolean isActivated()
	{
		return m_activated;
	}

	/** 只由系统管理器在激活、反激活时调用 */
	void setActivated(boolean in_Activated)
	{
		m_activated = in_Activated;
	}

	public void storeCurrentCommand(UIFCommand in_Command)
	{
		m_currentCommand = in_Command;
	}

	public UIFCommand retrieveCurrentCommand()
	{
		return m_currentCommand;
	}

	/**
	 * Only the reference is kept, so later changes the caller makes to the list show up in
	 * retrieveActivityData.
	 */
	public void storeActivityData(List in_Datas)
	{
		m_activityData = in_Datas;
	}

	public List retrieveActivityData()
	{
		return m_activityData;
	}
}
