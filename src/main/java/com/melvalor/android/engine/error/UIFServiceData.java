/*
 * The mutable result of a service call, made of a code, an optional message and a payload;
 * UIFErrorManager.isSuccess accepts only code 200.
 */
package com.melvalor.android.engine.error;

/**
 * 服务返回的数据：代码200表示成功
 */
public class UIFServiceData
{
	private int m_code = 0;
	private String m_message = null;
	private Object m_data = null;

	public UIFServiceData(int in_Code, String in_Message, Object in_Data)
	{
		m_code = in_Code;
		m_message = in_Message;
		m_data = in_Data;
	}

	public int getCode()
	{
		return m_code;
	}

	public String getMessage()
	{
		return m_message;
	}

	public void setMessage(String in_Message)
	{
		m_message = in_Message;
	}

	public Object getData()
	{
		return m_data;
	}

	public void setData(Object in_Data)
	{
		m_data = in_Data;
	}

	@Override
	public String toString()
	{
		// The payload is left out of this text.
		return "UIFServiceData[" + m_code + ", " + m_message + "]";
	}
}
