/*
 * Base for data managers whose subclasses supply init and clear; the volatile flag changes only
 * through setInited.
 */
package com.melvalor.android.engine.entity;

import com.melvalor.android.engine.error.UIFServiceData;

/**
 * 业务数据管理器的基类
 */
public abstract class UIFBusinessEntityManager
{
	/** 是否已初始化 */
	private volatile boolean m_inited = false;

	/** 加载数据 */
	public abstract UIFServiceData init();

	/** 清除数据 */
	public abstract void clear();

	public boolean isInited()
	{
		return m_inited;
	}

	public void setInited(boolean in_Inited)
	{
		m_inited = in_Inited;
	}
}
