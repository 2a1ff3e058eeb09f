/*
 * Client update info read from JSON with opt getters, so missing fields become empty strings or
 * false; a null object yields null.
 */
package com.melvalor.msg.entity;

import org.json.JSONObject;

/**
 * 客户端更新信息
 */
public class ClientUpdateEntity
{
	/** 版本号 x.y.z，段数与本程序的versionName相同 */
	public String version;
	
	/** 是否强制更新 */
	public boolean forced;
	
	/** 下载地址 */
	public String url;
	
	public static ClientUpdateEntity buildClientUpdateInstanceByJson(JSONObject jsonClient)
	{
		if(jsonClient == null)
			return null;
		
		ClientUpdateEntity entity = new ClientUpdateEntity();
		entity.version = jsonClient.optString("version");
		entity.forced = jsonClient.optBoolean("forced");
		entity.url = jsonClient.optString("url");
		return entity;
	}
}
