/*
 * Holds the shared managers and the registered applications, and drives the status sequence
 * unlogged, logged, activated. Each transition first asks applications through
 * onSystemStatusWillChanged. Login and activate stop at the first veto and return failure data
 * carrying its message. Otherwise they call doLogin or doActivate and record the new state only
 * when the returned code is success. Logout and deActivate notify but cannot be stopped. The
 * copy-on-write list lets loops run while applications are added, and the volatile login fields
 * can be read from other threads.
 */
package com.melvalor.android.engine.application;

import android.content.Context;

import com.melvalor.android.engine.config.UIFConfigureManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.log.UIFLogManager;
import com.melvalor.android.engine.user.UIFUser;
import com.melvalor.android.engine.user.UIFUserManager;
import com.melvalor.android.engine.validate.UIFInputValidationManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 系统管理器：持有各个管理器和应用，负责登录、激活、反激活和登出
 */
public abstract class UIFSystemManager
{
	/** 系统状态：未登录、已登录、已激活 */
	public static final int STATUS_UNLOGGED  = 0;
	public static final int STATUS_LOGGED    = 1;
	public static final int STATUS_ACTIVATED = 2;

	private UIFLogManager m_logManager = null;
	private UIFUserManager m_userManager = null;
	private UIFConfigureManager m_configureManager = null;
	private UIFErrorManager m_errorManager = null;
	private UIFInputValidationManager m_inputValidationManager = null;
	/**
	 * Every add copies the list, while each loop here walks a snapshot, so adding during iteration
	 * never throws a concurrent modification error.
	 */
	private List<UIFApplication> m_applications = new CopyOnWriteArrayList<UIFApplication>();
	private volatile boolean m_logged = false;
	private volatile UIFUser m_user = null;

	protected UIFSystemManager()
	{
	}

	/** 实际的登录验证，由子类实现 */
	protected abstract UIFServiceData doLogin(UIFUser in_User);

	public UIFLogManager getLogManager() { return m_logManager; }
	public void setLogManager(UIFLogManager in_Manager) { m_logManager = in_Manager; }
	public UIFUserManager getUserManager() { return m_userManager; }
	public void setUserManager(UIFUserManager in_Manager) { m_userManager = in_Manager; }
	public UIFConfigureManager getConfigureManager() { return m_configureManager; }
	public void setConfigureManager(UIFConfigureManager in_Manager) { m_configureManager = in_Manager; }
	public UIFErrorManager getErrorManager() { return m_errorManager; }
	public void setErrorManager(UIFErrorManager in_Manager) { m_errorManager = in_Manager; }
	public UIFInputValidationManager getInputValidationManager() { return m_inputValidationManager; }
	public void setInputValidationManager(UIFInputValidationManager in_Manager) { m_inputValidationManager = in_Manager; }

	public void addApplication(UIFApplication in_Application)
	{
		m_applications.add(in_Application);
	}

	public UIFApplication getApplicationByName(String in_Name)
	{
		// This searches in registration order and the first equal name wins, so a later
		// application with a duplicate name is never returned. A null in_Name matches nothing.
		for (UIFApplication app : m_applications)
		{
			if (app.getApplicationName() != null && app.getApplicationName().equals(in_Name))
			{
				return app;
			}
		}
		return null;
	}

	/**
	 * 获取一个可用的Context（第一个已有Activity的应用的ApplicationContext），没有时返回null。
	 * 各管理器构造时还没有Context，所以要在使用时才获取。
	 */
	public Context getContext()
	{
		for (UIFApplication app : m_applications)
		{
			if (app.getActivity() != null)
			{
				try
				{
					// The application context lives as long as the process, so UIFConfigureManager
					// can keep preferences opened with it after the activity is rebuilt.
					Context c = app.getActivity().getApplicationContext();
					if (c != null)
					{
						return c;
					}
				}
				catch (Exception e)
				{
					// Activity还没有绑定Context，继续找下一个
				}
			}
		}
		return null;
	}

	public boolean isLogged()
	{
		return m_logged;
	}

	public UIFUser getUser()
	{
		return m_user;
	}

	/** 通知所有应用状态即将改变，被否决时返回失败数据，否则返回null */
	private UIFServiceData notifyStatus(UIFApplication in_Only, int in_Old, int in_New)
	{
		// With in_Only null, every application is asked in order; otherwise only that one. The
		// first veto ends the loop, so later applications are not asked.
		for (UIFApplication app : m_applications)
		{
			if (in_Only != null && app != in_Only)
			{
				continue;
			}
			try
			{
				app.onSystemStatusWillChanged(in_Old, in_New);
			}
			catch (UIFApplicationStatusTransitException e)
			{
				// The failure has no data; the exception's message, possibly null, becomes its
				// message.
				UIFServiceData data = UIFErrorManager.createFailureServiceData(null);
				data.setMessage(e.getMessage());
				return data;
			}
		}
		return null;
	}

	public UIFServiceData login(UIFUser in_User)
	{
		UIFServiceData veto = notifyStatus(null, STATUS_UNLOGGED, STATUS_LOGGED);
		if (veto != null)
		{
			return veto;
		}
		UIFServiceData data = doLogin(in_User);
		if (UIFErrorManager.isSuccess(data))
		{
			// If doLogin returns a UIFUser as its data, that object becomes the current user;
			// otherwise the user passed in is kept.
			m_user = (data.getData() instanceof UIFUser) ? (UIFUser) data.getData() : in_User;
			m_logged = true;
		}
		return data;
	}

	public UIFServiceData logout()
	{
		// The returned veto is not used, so the user is always cleared and success always
		// returned.
		notifyStatus(null, STATUS_LOGGED, STATUS_UNLOGGED);
		m_user = null;
		m_logged = false;
		return UIFErrorManager.createSuccessServiceData();
	}

	public UIFServiceData activate(UIFApplication in_Application)
	{
		// Only the application being activated is asked, with logged to activated; the login flag
		// is not checked here.
		UIFServiceData veto = notifyStatus(in_Application, STATUS_LOGGED, STATUS_ACTIVATED);
		if (veto != null)
		{
			return veto;
		}
		UIFServiceData data = in_Application.doActivate();
		if (UIFErrorManager.isSuccess(data))
		{
			// The flag is set only on success, so a failed doActivate leaves the application
			// inactive and deActivate skips it.
			in_Application.setActivated(true);
		}
		return data;
	}

	public UIFServiceData deActivate()
	{
		// Each flagged application runs the hook, then doDeActivate, then has its flag cleared, so
		// a second call does nothing to it.
		for (UIFApplication app : m_applications)
		{
			if (app.isActivated())
			{
				try
				{
					app.onSystemStatusWillChanged(STATUS_ACTIVATED, STATUS_LOGGED);
				}
				catch (UIFApplicationStatusTransitException e)
				{
					// 反激活不允许被否决
				}
				app.doDeActivate();
				app.setActivated(false);
			}
		}
		return UIFErrorManager.createSuccessServiceData();
	}
}
