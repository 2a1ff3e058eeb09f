/*
 * Keeps a serializable list of users who have logged in, each with a saved password. addUser first
 * drops every earlier entry with the same name and then puts the new entry at index 0, so each
 * name appears once and the latest login comes first.
 */
package com.melvalor.msg.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 登录过的用户及其密码（未记住密码时为null），保存在配置中
 */
public class UserAndPws implements Serializable
{
	private static final long serialVersionUID = 1L;
	
	public List<UserPw> users = new ArrayList<UserPw>();
	
	public static class UserPw implements Serializable
	{
		private static final long serialVersionUID = 1L;
		
		public String m_username;
		
		public String m_password;
	}
	
	/** 同名用户被替换，最近登录的在最前 */
	public void addUser(String user, String password)
	{
		// The loop runs backwards so that a removal does not shift entries it has not visited yet.
		// Entries whose name is null are never removed.
		for(int i = users.size() - 1; i >= 0; i--)
		{
			if(users.get(i).m_username != null && users.get(i).m_username.equals(user))
				users.remove(i);
		}
		UserPw pw = new UserPw();
		pw.m_username = user;
		pw.m_password = password;
		users.add(0, pw);
	}
	
	public List<UserPw> getUsers()
	{
		// users is a public field and can be set to null from outside, so it is recreated here
		// instead of returning null.
		if(users == null)
			users = new ArrayList<UserPw>();
		return users;
	}
}
