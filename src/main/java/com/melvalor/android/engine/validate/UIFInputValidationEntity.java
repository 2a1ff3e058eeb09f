/*
 * Immutable record of one validation error: a code, the field's label and an extra parameter,
 * which UIFInputValidationProvider turns into text.
 */
package com.melvalor.android.engine.validate;

/**
 * 一条输入校验错误：代码、字段名、参数
 */
public class UIFInputValidationEntity
{
	private int m_code = 0;
	private String m_fieldLabel = null;
	private Object m_param = null;

	public UIFInputValidationEntity(int in_Code, String in_FieldLabel, Object in_Param)
	{
		m_code = in_Code;
		m_fieldLabel = in_FieldLabel;
		m_param = in_Param;
	}

	public int getCode()
	{
		return m_code;
	}

	public String getFieldLabel()
	{
		return m_fieldLabel;
	}

	public Object getParam()
	{
		return m_param;
	}
}
