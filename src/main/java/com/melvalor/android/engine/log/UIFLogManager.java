/*
 * Writes debug log lines that a UIFLogProvider builds from the given parameters; any error while
 * building or writing is swallowed, so logging never disturbs the caller.
 */
package com.melvalor.android.engine.log;

import android.util.Log;

import com.melvalor.android.engine.application.UIFSystemManager;

/**
 * 日志管理器
 */
public class UIFLogManager
{
	private UIFSystemManager m_systemManager = null;

	public UIFLogManager(UIFSystemManager in_SystemManager)
	{
		m_systemManager = in_SystemManager;
	}

	/** 输出日志，永不抛出异常 */
	public void logMessage(UIFLogProvider in_Provider, Object[] in_Params)
	{
		try
		{
			Log.d("UIFLogManager", in_Provider.getLogMessage(in_Params));
		}
		catch (Throwable t)
		{
			// 日志失败时忽略
		}
	}
}
