/*
 * Static helpers for ServerService's HTTP calls. They set the client's user agent, tag URLs with
 * the release channel, check arguments, release response entities, and serialize contacts to a
 * JSON array for upload.
 */
package com.melvalor.msg.service;

import com.melvalor.msg.entity.ContactEntity;
import com.melvalor.msg.system.MsgSystemManager;

import java.io.IOException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ServerService 的辅助方法
 */
class ServerServiceUtil
{
	static void setAgent(DefaultHttpClient client)
	{
		client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, "msg-android");
	}
	
	/** 在url上附加发布渠道 channel_id */
	static String addChannelToUrl(String url)
	{
		String channel;
		try
		{
			channel = MsgSystemManager.getInstance().getChannel();
		}
		catch(RuntimeException e)
		{
			// 取不到渠道（例如主程序的Activity尚未创建）时不附加
			return url;
		}
		// Uses & when the URL already has a query, so "a?x=1" becomes "a?x=1&channel_id=c". A null
		// channel gives an empty value.
		return url + (url.contains("?") ? "&" : "?") + "channel_id=" + (channel == null ? "" : channel);
	}
	
	static void checkNullPointer(Object o)
	{
		if(o == null)
			throw new NullPointerException("参数或返回为空");
	}
	
	static void checkIdValid(int id)
	{
		if(id <= 0)
			throw new IllegalArgumentException("无效的编号：" + id);
	}
	
	static void closeConnection(HttpResponse response) throws IOException
	{
		// Consuming the entity reads it to the end so the connection can be reused. A missing
		// response or entity does nothing.
		if(response != null && response.getEntity() != null)
			EntityUtils.consume(response.getEntity());
	}
	
	/** [{"title":..,"phone":..,"group":id},...] */
	static String prepareUploadContactsJason(List<ContactEntity> contacts) throws JSONException
	{
		JSONArray array = new JSONArray();
		for(ContactEntity contact : contacts)
		{
			JSONObject json = new JSONObject();
			json.put("title", contact.title);
			json.put("phone", contact.phone);
			// When both exist, the group object's id takes precedence over the groupId field.
			json.put("group", contact.group != null ? contact.group.id : contact.groupId);
			array.put(json);
		}
		return array.toString();
	}
}
