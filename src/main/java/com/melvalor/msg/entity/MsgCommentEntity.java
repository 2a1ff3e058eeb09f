/*
 * Comment parsed from JSON, with its author taken from the nested "master" object.
 */
package com.melvalor.msg.entity;

import org.json.JSONObject;

/**
 * 收藏或发布的一条评论
 */
public class MsgCommentEntity extends BusinessEntity
{
	public int id;
	
	/** 纯文本或HTML */
	public String content;
	
	/** 评论人，不为null */
	public UserEntity user = new UserEntity();
	
	public static MsgCommentEntity buildInstanceByJson(JSONObject jsonComment)
	{
		if(jsonComment == null)
			return null;
		
		MsgCommentEntity entity = new MsgCommentEntity();
		entity.id = jsonComment.optInt("id");
		entity.content = jsonComment.optString("content");
		// A missing ctime reaches setCtime as null.
		entity.setCtime(jsonComment.optString("ctime", null));
		JSONObject jsonMaster = jsonComment.optJSONObject("master");
		// Without a master object, the default empty UserEntity stays in place.
		if(jsonMaster != null)
			entity.user = UserEntity.buildInstanceByJson(jsonMaster);
		return entity;
	}
}
