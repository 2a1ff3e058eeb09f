/*
 * Base for business entities: stores a creation time normalized by Utility.getFormedTimeStyle and
 * implements the lazy-entity hooks, registering with UIFLazyEntityManager on activate.
 */
package com.melvalor.msg.entity;

import com.melvalor.android.engine.entity.UIFLazyEntity;
import com.melvalor.android.engine.entity.UIFLazyEntityManager;
import com.melvalor.msg.util.Utility;

/**
 * 业务实体基类：创建时间及懒加载的钩子
 */
public class BusinessEntity implements UIFLazyEntity
{
	/** 创建时间，格式 yyyy-MM-dd HH:mm:ss */
	private String ctime;
	
	public void setCtime(String ctime)
	{
		this.ctime = Utility.getFormedTimeStyle(ctime);
	}
	
	public String getCtimeValue()
	{
		return ctime;
	}
	
	/** 完整时间串（分页游标也用它，不能截短） */
	public String getCtimeShow()
	{
		return getShowValue(ctime);
	}
	
	protected String getShowValue(String value)
	{
		// Empty-like values, including the literal "null", are shown as an empty string.
		return isNull(value) ? "" : value;
	}
	
	/** 懒加载内容被使用时调用：登记到UIFLazyEntityManager，releaseAll时休眠 */
	public void activate()
	{
		UIFLazyEntityManager.getInstance().register(this);
	}
	
	/** 释放懒加载的内容；默认什么也不做 */
	public void hibernate()
	{
	}
	
	/** null、"" 和 "null" 都算空 */
	public static boolean isNull(String value)
	{
		// E.g. optString on a JSON null yields the text "null", which this treats as empty.
		return value == null || value.length() == 0 || value.equals("null");
	}
}
