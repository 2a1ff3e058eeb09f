/*
 * Media info returned after an upload, parsed from JSON with opt getters into an id, url, file
 * type, title and embed snippet.
 */
package com.melvalor.msg.entity;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * 上传文件后服务端返回的媒体信息
 */
public class MediaEntity
{
	public int id;
	
	public String url;
	
	public String ftype;
	
	public String title;
	
	/** 插入收藏或评论内容的HTML片段 */
	public String mediaHtml;
	
	public static MediaEntity buildMediaInstanceByJson(JSONObject jsonMedia)
	{
		if(jsonMedia == null)
			return null;
		
		MediaEntity entity = new MediaEntity();
		entity.id = jsonMedia.optInt("id");
		entity.url = jsonMedia.optString("url");
		entity.ftype = jsonMedia.optString("ftype");
		entity.title = jsonMedia.optString("title");
		entity.mediaHtml = jsonMedia.optString("html", null);
		// 服务端未给出片段时：图片用<img>，其它用链接
		if(entity.mediaHtml == null || entity.mediaHtml.length() == 0)
		{
			// The url and title are HTML-escaped, so quotes or angle brackets cannot break the
			// attribute or the markup; e.g. a " in the url becomes &quot;.
			String url = TextUtils.htmlEncode(entity.url);
			if("image".equals(entity.ftype))
				entity.mediaHtml = "<img src=\"" + url + "\"/>";
			else
				entity.mediaHtml = "<a href=\"" + url + "\">" + TextUtils.htmlEncode(entity.title) + "</a>";
		}
		return entity;
	}
}
