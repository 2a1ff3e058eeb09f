/*
 * A mutable record of one requested transfer whose public fields the caller sets; toString prints
 * all four in brackets for logging.
 */
package com.melvalor.android.engine.command;

/**
 * 跳转命令的描述
 */
public class UIFCommandTransferInfo
{
	/** 100 command(name,data)，200 command(name,type,data)，300 previous(data)，400 previous() */
	public int m_commandType = 0;
	public String m_commandName = null;
	/** 0 切换，1 出栈并替换 */
	public int m_transferType = 0;
	public Object m_data = null;

	public UIFCommandTransferInfo()
	{
	}

	@Override
	public String toString()
	{
		return "[" + m_commandType + " " + m_commandName + " " + m_transferType + " " + m_data + "]";
	}
}
