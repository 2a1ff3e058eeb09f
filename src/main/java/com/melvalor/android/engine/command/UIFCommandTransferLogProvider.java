/*
 * Builds transfer log lines from the fixed code and the call's parameters.
 */
package com.melvalor.android.engine.command;

import com.melvalor.android.engine.log.UIFLogProvider;

/**
 * 页面跳转日志：0 开始，1 完成，2 挂起，3 恢复挂起，4 恢复页面
 */
public class UIFCommandTransferLogProvider implements UIFLogProvider
{
	private static final String[] MESSAGES = {"start transfer", "finish transfer", "transfer hung", "resume hung transfer", "restore"};

	private int m_code = 0;

	public UIFCommandTransferLogProvider(int in_Code)
	{
		m_code = in_Code;
	}

	@Override
	public String getLogMessage(Object[] in_Params)
	{
		// Codes 0 to 4 pick a fixed text, and any other code gives transfer plus the number. For
		// example, code 7 with parameters x and null gives transfer 7 x null.
		StringBuilder sb = new StringBuilder((m_code >= 0 && m_code < MESSAGES.length) ? MESSAGES[m_code] : "transfer " + m_code);
		if (in_Params != null)
		{
			for (Object p : in_Params)
			{
				sb.append(' ').append(String.valueOf(p));
			}
		}
		return sb.toString();
	}
}
