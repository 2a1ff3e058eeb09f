/*
 * Turns failed HTTP responses and exceptions into UIFServiceData whose code is the HTTP status, or
 * else a network or failure code. For an error response, the body is read and reduced by
 * parseMessage to one message. A fixed text chosen by status replaces it when nothing usable is
 * found.
 */
package com.melvalor.msg.service;

import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFHttpErrorHandler;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.android.engine.util.UIFHttpServiceUtil;

import java.io.IOException;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * 把HTTP错误和异常转换为UIFServiceData：code为HTTP状态，message为服务端的错误文字
 */
public class ServiceErrorUtil
{
	public static UIFServiceData handleHttpError(int status, HttpResponse response)
	{
		String body = null;
		try
		{
			body = UIFHttpServiceUtil.parseResponse(response);
		}
		catch(Exception e)
		{
		}
		// A body that can't be read counts as absent, so the status text is used.
		return handleHttpError(status, body);
	}
	
	public static UIFServiceData handleHttpError(int status, String body)
	{
		String message = parseMessage(body);
		if(message == null || message.length() == 0)
		{
			switch(status)
			{
			case 401:
			case 403:
				message = "未登录或没有权限";
				break;
			case 404:
				message = "请求的内容不存在";
				break;
			default:
				// For example, 500 gives the server-error text, and 400 gives the failure text
				// with "400" in it.
				message = status >= 500 ? "服务器错误" : "请求失败（" + status + "）";
			}
		}
		return new UIFServiceData(status, message, null);
	}
	
	public static UIFServiceData handleServiceException(Exception ex)
	{
		ex.printStackTrace();
		// IOException and its subclasses map to the network code; anything else maps to the
		// generic failure code with the exception's message.
		if(ex instanceof IOException)
			return new UIFServiceData(UIFHttpErrorHandler.CODE_NETWORK, "网络连接失败，请检查网络", null);
		return new UIFServiceData(UIFErrorManager.CODE_FAILURE, "服务异常：" + ex.getMessage(), null);
	}
	
	/** {"detail":"…"}、{"字段":["…"]}、["…"] 或纯文字，取第一条 */
	private static String parseMessage(String body)
	{
		if(body == null)
			return null;
		body = body.trim();
		if(!body.startsWith("{") && !body.startsWith("["))
			return body.startsWith("<") ? null : body; // HTML页面不显示，纯文字原样返回
		try
		{
			Object json = new JSONTokener(body).nextValue();
			// Descends until it reaches a string. It takes the "detail" key first, else the first
			// key the iterator yields, else the first array element. {"name":["x"]} gives "x"; an
			// empty object or array, a number or JSON null ends in null.
			while(!(json instanceof String))
			{
				if(json instanceof JSONObject)
				{
					JSONObject o = (JSONObject)json;
					Iterator<String> keys = o.keys();
					json = o.has("detail") ? o.get("detail") : keys.hasNext() ? o.get(keys.next()) : null;
				}
				else if(json instanceof JSONArray && ((JSONArray)json).length() > 0)
					json = ((JSONArray)json).get(0);
				else
					return null;
			}
			return (String)json;
		}
		catch(Exception e)
		{
			return null;
		}
	}
}
