/*
 * Joins the provider's message for each validation error, in the order added, with newlines
 * between them.
 */
package com.melvalor.android.engine.validate;

/**
 * 输入校验管理器：通过提供者把校验结果变成消息
 */
public class UIFInputValidationManager
{
	private UIFInputValidationProvider m_provider = null;

	public UIFInputValidationManager(UIFInputValidationProvider in_Provider)
	{
		m_provider = in_Provider;
	}

	/** 校验结果的消息，每条一行；没有错误时为空串 */
	public String getMessage(UIFInputValidationResult in_Result)
	{
		StringBuilder sb = new StringBuilder();
		if (in_Result != null)
		{
			for (UIFInputValidationEntity e : in_Result.getEntities())
			{
				// A separator goes before every message except the first, e.g. two errors give
				// "A\nB"; a null result also gives an empty string.
				if (sb.length() > 0)
				{
					sb.append('\n');
				}
				sb.append(m_provider.getValidationMessage(e));
			}
		}
		return sb.toString();
	}
}
