/*
 * Holds a head-image id and URLs for three sizes, read from JSON where a missing id becomes 0 and
 * a missing URL an empty string.
 */
package com.melvalor.msg.entity;

import org.json.JSONObject;

/**
 * 用于获得用户头像的URL地址
 * 用{@link #buildHeadEntityInstanceByJson}构造一个该对像，或在ServerService.getYourHeadPhoto(String)之后调用getData()得到这个对像。
 */
public class HeadImgEntity
{
	public int id;
	
	public String headUrl320;
	public String headUrl50;
	public String headUrl100;
	
	public static HeadImgEntity buildHeadEntityInstanceByJson(JSONObject jsonHead)
	{
		HeadImgEntity entity;
		
		if(jsonHead == null)
		{
			entity = null;
		}
		else
		{
			entity = new HeadImgEntity();
			entity.id = jsonHead.optInt("id");
			entity.headUrl320 = jsonHead.optString("head320");
			entity.headUrl50 = jsonHead.optString("head50");
			entity.headUrl100 = jsonHead.optString("head100");
		}
		
		return entity;
	}
}
