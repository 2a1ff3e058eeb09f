/*
 * Keeps the system manager reference and defines the service-data code that marks a failed login.
 */
package com.melvalor.android.engine.user;

import com.melvalor.android.engine.application.UIFSystemManager;

/**
 * 用户管理器
 */
public class UIFUserManager
{
	/** 登录失败的代码，登录失败时放在服务数据中 */
	public static final int CODE_LOGIN_FAIL = 1001;

	private UIFSystemManager m_systemManager = null;

	public UIFUserManager(UIFSystemManager in_SystemManager)
	{
		m_systemManager = in_SystemManager;
	}
}
