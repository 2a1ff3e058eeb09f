/*
 * Plain holder for a user name and password.
 */
package com.melvalor.android.engine.user;

/**
 * 用户
 */
public class UIFUser
{
	public String m_userName = null;
	public String m_password = null;

	public UIFUser()
	{
	}
}
