/*
 * onSystemStatusWillChanged throws this checked exception to veto a change; its message becomes
 * the message of the failure data returned.
 */
package com.melvalor.android.engine.application;

/**
 * 应用状态转换异常，应用在状态转换前抛出此异常可以否决该转换
 */
public class UIFApplicationStatusTransitException extends Exception
{
	public UIFApplicationStatusTransitException()
	{
		super();
	}

	public UIFApplicationStatusTransitException(String in_Message)
	{
		super(in_Message);
	}
}
