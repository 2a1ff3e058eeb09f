/*
 * Represents a message whose content may be loaded later. The JSON builders fill title, id, times,
 * group data and thumbnail. getLazyContent fetches missing content from ServerService by id and
 * caches it, and hibernate drops it again so the next call refetches. Equality is by message id
 * only. Each instance starts with the MsgManager default group, a new master and an empty
 * thumbnail, and the builders overwrite only what the JSON supplies.
 */
package com.melvalor.msg.entity;

import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.manager.MsgManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.util.Utility;

import java.util.List;

import org.json.JSONObject;

public class MsgEntity extends BusinessEntity
{
	/**
	 * 消息编号
	 */
	public int id;
	
	public String title;
	
	private String utime;
	
	public boolean enable_comment = true;
	
	protected String content;
	
	public UserEntity master = null;
	
	/** 所属的分类 */
	public MsgGroupEntity group = null;
	/** 服务端返回消息的分类id，-1为无效值 */
	public int groupId = -1;
	/** 手机客户端用。保存服务端返回消息的GroupName值 */
	public String groupName;
	/** 手机客户端用，保存 服务端返回消息的 groupIsDefault值 */
	public boolean groupIsDefault;
	/** 手机客户端用，保存服务端返回消息的systype值 */
	public boolean groupIsSystype;
	
	private List<ContactEntity> sharedContacts = null;
	
	public ThumbnailEntity thumbnail;
	
	public MsgEntity()
	{
		// Every construction, including each builder call, asks the MsgManager singleton for its
		// default group.
		group = MsgManager.getInstance().getDefaultGroup();
		
		master = new UserEntity();
		
		thumbnail = new ThumbnailEntity();
	}
	
	public void setUtime(String utime)
	{
		this.utime =  Utility.getFormedTimeStyle(utime);
	}
	
	public String getUtimeShow()
	{
		return getShowValue(utime);
	}
	
	public String getUtimeValue()
	{
		return utime;
	}
	
	/**
	 * Only a non-null content calls activate, so passing null clears content without marking the
	 * entity active.
	 */
	public void setContent(String content)
	{
		if(content != null)
			activate();
		
		this.content = content;
	}
	
	/**
	 * Returns cached content as a success result. Otherwise it calls ServerService.getMsg(id), and
	 * on success stores that message's content and rewraps it as a success result. On failure the
	 * service's own result is returned, content stays null, and a later call retries, so callers
	 * must check success before reading getData.
	 */
	public UIFServiceData getLazyContent()
	{
		this.activate();
		
		if(content == null)
		{
			UIFServiceData sData = ServerService.getInstance().getMsg(id);
			
			if(UIFErrorManager.isSuccess(sData))
			{
				content = ((MsgEntity)sData.getData()).content;
				
				sData = UIFErrorManager.createSuccessServiceData(content);
			}
			
			return sData;
		}
		else
		{
			return UIFErrorManager.createSuccessServiceData(content);
		}
	}
	
	/**
	 * A missing title gives an empty string and a missing id gives 0, while missing ctime, utime
	 * or content give null. Group fields are copied as plain values, and the group reference keeps
	 * the default group.
	 */
	public static MsgEntity buildMsgInstanceByJson(JSONObject jsonMsg)
	{
		MsgEntity entity;
		
		if(jsonMsg == null)
		{
			entity = null;
		}
		else
		{
			entity = new MsgEntity();
			
			entity.title = jsonMsg.optString("title");
			entity.id = jsonMsg.optInt("id");
			entity.setCtime(jsonMsg.optString("ctime",null));
			entity.setUtime(jsonMsg.optString("utime", null));
			entity.setContent(jsonMsg.optString("content", null));
			// optBoolean returns false when "enable_comment" is absent, which overrides the
			// field's true default.
			entity.enable_comment = jsonMsg.optBoolean("enable_comment");
			
			
			
			JSONObject jsonGroup = jsonMsg.optJSONObject("group");
			
			if(jsonGroup != null)
			{
				entity.groupId = jsonGroup.optInt("id");
				entity.groupName = jsonGroup.optString("title");
				entity.groupIsDefault = jsonGroup.optBoolean("is_default");
				entity.groupIsSystype = jsonGroup.optBoolean("systype");
			}
			
			
			JSONObject thumbnailObject = jsonMsg.optJSONObject("thumbnail"); 
			if(thumbnailObject != null)
			{
				entity.thumbnail.id = thumbnailObject.optInt("id", 0);
				entity.thumbnail.url = thumbnailObject.optString("url", null);
			}
		}
			
		return entity;
	}
	
	/**
	 * This lighter variant skips content, comment flag, thumbnail and group name fields, so
	 * content stays null until getLazyContent loads it.
	 */
	public static MsgEntity buildMsgInstanceWithoutContentByJson(JSONObject jsonMsg)
	{
		MsgEntity entity;
		
		if(jsonMsg == null)
		{
			entity = null;
		}
		else
		{
			entity = new MsgEntity();
			
			entity.title = jsonMsg.optString("title");
			entity.id = jsonMsg.optInt("id");
			entity.setCtime(jsonMsg.optString("ctime",null));
			entity.setUtime(jsonMsg.optString("utime", null));
			
			JSONObject jsonGroup = jsonMsg.optJSONObject("group");
			if(jsonGroup != null)
			{
				entity.groupId = jsonGroup.optInt("id");
			}
		}
			
		return entity;
	}
	
	
	@Override
	public void hibernate()
	{
		// With content null, the next getLazyContent goes back to the server.
		content = null;
		sharedContacts = null;
	}
	
	@Override
	public boolean equals(Object o) 
	{
		// Only ids are compared, so two messages both built from JSON without "id" have id 0 and
		// compare equal.
		if(o instanceof MsgEntity)
		{
			MsgEntity e = (MsgEntity)o;
			
			if(e.id == this.id)
				return true;
			else
				return false;
		}
		else
		{
			return false;
		}
	}
	
	@Override
	public String toString()
	{
		return title;
	}
	
	/**
	 * A MsgEntity is returned as is and an Integer is looked up as a message id through
	 * MsgManager; null or any other type gives null.
	 */
	public static MsgEntity toMsgEntity(Object data)
	{
		MsgEntity _msg = null;
		
		if(data != null && data instanceof MsgEntity)
		{
			_msg = (MsgEntity) data;
		}
		else if(data != null && data instanceof Integer)
		{
			UIFServiceData _sData = MsgManager.getInstance().getMsgById((Integer)data);
			_msg = (MsgEntity)_sData.getData();
		}
		
		return _msg;
	}
	
	public void prepareDemoData()
	{
		for(int i=0; i<5; i++)
		{
			MsgCommentEntity comment = new MsgCommentEntity();
			comment.content = title + "_评论" + i;
		}
	}
}
