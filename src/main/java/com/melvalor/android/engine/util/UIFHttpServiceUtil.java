/*
 * Helpers for Apache HttpClient responses and the session cookie named by SESSION_COOKIE. Every
 * cookie method goes through getCookieStore, which attaches a BasicCookieStore to the context on
 * first use. For that reason the same context has to be passed when requests are executed, or
 * setSession and getSession will not share cookies with them.
 */
package com.melvalor.android.engine.util;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP服务工具：状态码、响应内容和会话Cookie
 */
public class UIFHttpServiceUtil
{
	public static final String SESSION_COOKIE = "sessionid";

	public static int getStatusCode(HttpResponse in_Response)
	{
		return in_Response.getStatusLine().getStatusCode();
	}

	public static int getStatusCodeForUrl(HttpResponse in_Response)
	{
		return in_Response.getStatusLine().getStatusCode();
	}

	/** 响应内容，UTF-8字符串 */
	public static String parseResponse(HttpResponse in_Response) throws IOException
	{
		HttpEntity entity = in_Response.getEntity();
		return (entity == null) ? "" : EntityUtils.toString(entity, "UTF-8");
	}

	private static CookieStore getCookieStore(BasicHttpContext in_Context)
	{
		// Reuses the store the client keeps under ClientContext.COOKIE_STORE, so later requests
		// made with this context see cookies added here.
		CookieStore store = (CookieStore) in_Context.getAttribute(ClientContext.COOKIE_STORE);
		if (store == null)
		{
			store = new BasicCookieStore();
			in_Context.setAttribute(ClientContext.COOKIE_STORE, store);
		}
		return store;
	}

	/** 请求前设置会话：Cookie中没有该会话时加入 */
	public static void setSession(BasicHttpContext in_Context, String in_SessionId)
	{
		CookieStore store = getCookieStore(in_Context);
		// The store is fetched before this check, so even an empty session id leaves a store
		// attached to the context.
		if (in_SessionId == null || in_SessionId.length() == 0)
		{
			return;
		}
		String domain = null;
		// If a session cookie already holds this id, nothing changes; otherwise the domain of the
		// last session cookie seen is reused for the new cookie.
		for (Cookie c : store.getCookies())
		{
			if (SESSION_COOKIE.equals(c.getName()))
			{
				if (in_SessionId.equals(c.getValue()))
				{
					return;
				}
				domain = c.getDomain();
			}
		}
		// With no earlier session cookie, the domain falls back to the target host left by a
		// previous execution; before any request there is none, and no cookie is added.
		if (domain == null)
		{
			Object host = in_Context.getAttribute(ExecutionContext.HTTP_TARGET_HOST);
			if (host instanceof HttpHost)
			{
				domain = ((HttpHost) host).getHostName();
			}
		}
		if (domain != null)
		{
			BasicClientCookie cookie = new BasicClientCookie(SESSION_COOKIE, in_SessionId);
			cookie.setDomain(domain);
			cookie.setPath("/");
			store.addCookie(cookie);
		}
	}

	/** 登录后读取会话，没有时为空串 */
	public static String getSession(BasicHttpContext in_Context)
	{
		// If several session cookies exist, e.g. for two domains, the last one in store order
		// wins.
		String out = "";
		for (Cookie c : getCookieStore(in_Context).getCookies())
		{
			if (SESSION_COOKIE.equals(c.getName()))
			{
				out = c.getValue();
			}
		}
		return out;
	}

	/** 清除会话Cookie */
	public static void clearSession(BasicHttpContext in_Context, String in_SessionId)
	{
		try
		{
			CookieStore store = getCookieStore(in_Context);
			List<Cookie> keep = new ArrayList<Cookie>();
			for (Cookie c : store.getCookies())
			{
				if (!SESSION_COOKIE.equals(c.getName()))
				{
					keep.add(c);
				}
			}
			// The store is rebuilt from the non-session cookies, because CookieStore offers clear
			// but no way to remove a single cookie.
			store.clear();
			for (Cookie c : keep)
			{
				store.addCookie(c);
			}
		}
		catch (Exception e)
		{
			// 清除失败时忽略
		}
	}
}
