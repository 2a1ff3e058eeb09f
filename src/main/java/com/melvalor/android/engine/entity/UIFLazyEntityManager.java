/*
 * A process-wide registry of loaded lazy entities, created on the first getInstance.
 */
package com.melvalor.android.engine.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * 延迟加载数据的管理器（单例）：记录已加载内容的对象，releaseAll时全部休眠
 */
public class UIFLazyEntityManager
{
	private static UIFLazyEntityManager instance = null;

	private List<UIFLazyEntity> m_entities = new ArrayList<UIFLazyEntity>();

	private UIFLazyEntityManager()
	{
	}

	public static synchronized UIFLazyEntityManager getInstance()
	{
		if (instance == null)
		{
			instance = new UIFLazyEntityManager();
		}
		return instance;
	}

	/** 登记一个已加载内容的对象 */
	public synchronized void register(UIFLazyEntity in_Entity)
	{
		// Null and already registered entities are ignored, so each is hibernated at most once per
		// release.
		if (in_Entity != null && !m_entities.contains(in_Entity))
		{
			m_entities.add(in_Entity);
		}
	}

	/** 所有对象休眠并清空登记 */
	public void releaseAll()
	{
		List<UIFLazyEntity> entities;
		synchronized (this)
		{
			// A fresh list is swapped in under the lock and hibernate runs outside it, so
			// hibernate code can register again without blocking and lands in the new list.
			entities = m_entities;
			m_entities = new ArrayList<UIFLazyEntity>();
		}
		for (UIFLazyEntity e : entities)
		{
			e.hibernate();
		}
	}
}
