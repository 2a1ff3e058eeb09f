/*
 * Collects validation errors in order; the result is valid exactly when no error has been added.
 */
package com.melvalor.android.engine.validate;

import java.util.ArrayList;
import java.util.List;

/**
 * 输入校验结果
 */
public class UIFInputValidationResult
{
	private List<UIFInputValidationEntity> m_entities = new ArrayList<UIFInputValidationEntity>();

	public UIFInputValidationResult()
	{
	}

	public void addInputValidationEntity(UIFInputValidationEntity in_Entity)
	{
		m_entities.add(in_Entity);
	}

	/**
	 * Returns the live list, so entries callers add to it also count for isValid and hasError.
	 */
	public List<UIFInputValidationEntity> getEntities()
	{
		return m_entities;
	}

	public boolean isValid()
	{
		return m_entities.isEmpty();
	}

	public boolean hasError()
	{
		return !m_entities.isEmpty();
	}
}
