/*
 * Holds a thumbnail id and URL; this builder turns a missing id into 0 and a missing url into an
 * empty string.
 */
package com.melvalor.msg.entity;

import org.json.JSONObject;

public class ThumbnailEntity   
{
	public int id;
	public String url;
	
	public static ThumbnailEntity buildThumbnailEntityInstanceByJson(JSONObject jsonThumbnailEntity)
	{
		ThumbnailEntity entity;
		
		if(jsonThumbnailEntity == null)
		{
			entity = null;
		}
		else
		{
			entity = new ThumbnailEntity();
			entity.id = jsonThumbnailEntity.optInt("id");
			entity.url = jsonThumbnailEntity.optString("url");
		}
		
		return entity;
	}
}
