/*
 * Result codes and factories for UIFServiceData, plus exception logging.
 */
package com.melvalor.android.engine.error;

import android.util.Log;

import com.melvalor.android.engine.application.UIFSystemManager;

/**
 * 错误管理器
 */
public class UIFErrorManager
{
	/** 成功 */
	public static final int CODE_SUCCESS = 200;
	/** 一般失败 */
	public static final int CODE_FAILURE = 100;

	private UIFSystemManager m_systemManager = null;

	public UIFErrorManager(UIFSystemManager in_SystemManager)
	{
		m_systemManager = in_SystemManager;
	}

	public static boolean isSuccess(UIFServiceData in_Data)
	{
		// Only code 200 counts as success, and null data is failure.
		return (in_Data != null) && (in_Data.getCode() == CODE_SUCCESS);
	}

	public static UIFServiceData createSuccessServiceData()
	{
		return createSuccessServiceData(null);
	}

	public static UIFServiceData createSuccessServiceData(Object in_Data)
	{
		return new UIFServiceData(CODE_SUCCESS, null, in_Data);
	}

	/** 参数是数据，不是消息 */
	public static UIFServiceData createFailureServiceData(Object in_Data)
	{
		// The message is left null; callers such as notifyStatus set it afterwards.
		return new UIFServiceData(CODE_FAILURE, null, in_Data);
	}

	/** 按处理器名记录异常，永不抛出异常 */
	public void handleException(String in_HandlerKey, Exception in_E, Object in_Data)
	{
		try
		{
			// Logs to both the Android log and standard error; the catch keeps a logging failure
			// from reaching callers such as the async worker.
			Log.e("UIFErrorManager", in_HandlerKey + " " + in_Data, in_E);
			System.err.println("UIFErrorManager " + in_HandlerKey + " " + in_Data + ": " + Log.getStackTraceString(in_E));
		}
		catch (Throwable t)
		{
			// 日志失败时忽略
		}
	}
}
