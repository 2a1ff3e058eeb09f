/*
 * Extends the message entity for a share, identified by shareId rather than the message id, and
 * adds the sharer, operator and read time. It is built either from share JSON, where a nested
 * "article" supplies the message fields, or from an UnreadShareEvent. getLazyContent loads missing
 * content through ServerService.getShare and also refreshes the read time from the loaded share.
 */
package com.melvalor.msg.entity;

import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;
import com.melvalor.msg.manager.ShareManager;
import com.melvalor.msg.service.ServerService;
import com.melvalor.msg.util.Utility;

import org.json.JSONObject;

/**
 * 我的分享和分享我的都用该Entity
 * 对应：我的分享 和分享我的 中的一项
 */
public class ShareEntity extends MsgEntity
{
	/** 该分享的id */
	public int shareId;
	
	/** 分享人 */
	public UserEntity shareMaster = new UserEntity();
	
	/** 操作人 */
	public UserEntity opMaster = new UserEntity();
	
	
	public boolean isRead()
	{
		// Counts as read only when the stored readTime, taken after setReadTime's formatting, is
		// neither null nor the text "null".
		if(readTime != null && !readTime.equals("null"))
			return true;
		else
			return false;
	}
	
	/**
	 * 阅读时间，未读时为空或"null"
	 */
	private String readTime;
	
	public void setReadTime(String readTime)
	{
		this.readTime =  Utility.getFormedTimeStyle(readTime);
	}
	
	public String getReadTimeShow()
	{
		return getShowValue(readTime);
	}
	
	public String getReadTimeValue()
	{
		return readTime;
	}
	
	/**
	 * 消息内容可能没有加载。
	 * 如果{@link #content}不为空，会立即返回该值，否则调用Service去服务器去加载
	 * 注意：调用该方法时，必须调用UIFErrorManager.isSuccess(UIFServiceData.code)去判断加载是否成功，
	 * 若失败，则不能去调用UIFServiceData.getData()
	 */
	@Override
	public UIFServiceData getLazyContent()
	{
		this.activate();
		
		if(content == null)
		{
			// The lookup uses shareId, not the message id. On success both content and readTime
			// are copied, with readTime going through setReadTime's formatting again. On failure
			// the service result is returned and content stays null.
			UIFServiceData sData = ServerService.getInstance().getShare(shareId);
			
			if(UIFErrorManager.isSuccess(sData))
			{
				ShareEntity share = ((ShareEntity)sData.getData());
				
				content = share.content;
				
				this.setReadTime(share.readTime);
				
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
	 * shareId comes from the outer "id", while id, title, content, author and thumbnail come from
	 * "article". The outer "master" is the sharer and "op_master" the operator; either one left
	 * out keeps its empty UserEntity.
	 */
	public static ShareEntity buildShareInstanceByJson(JSONObject jsonShare)
	{
		ShareEntity entity;
		
		if(jsonShare == null)
		{
			entity = null;
		}
		else
		{
			entity = new ShareEntity();
			
			entity.shareId = jsonShare.optInt("id");
			
			entity.setCtime(jsonShare.optString("ctime"));
			
			entity.setReadTime(jsonShare.optString("readtime"));
		
			JSONObject jsonMsg = jsonShare.optJSONObject("article");
			if(jsonMsg != null)
			{
				entity.id = jsonMsg.optInt("id");
				entity.title = jsonMsg.optString("title");
				entity.setContent(jsonMsg.optString("content", null));
				
				JSONObject jsonMaster = jsonMsg.optJSONObject("master");
				if(jsonMaster != null)
				{
					entity.master = UserEntity.buildInstanceByJson(jsonMaster);
				}
				
				JSONObject thumbnailObject = jsonMsg.optJSONObject("thumbnail"); 
				if(thumbnailObject != null)
				{
					entity.thumbnail.id = thumbnailObject.optInt("id", 0);
					entity.thumbnail.url = thumbnailObject.optString("url", null);
				}
			}
			
			JSONObject jsonShareMaster = jsonShare.optJSONObject("master");
			if(jsonShareMaster != null)
			{
				entity.shareMaster = UserEntity.buildInstanceByJson(jsonShareMaster);
			}
			
			JSONObject jsonOpMaster = jsonShare.optJSONObject("op_master");
			if(jsonOpMaster != null)
			{
				entity.opMaster = UserEntity.buildInstanceByJson(jsonOpMaster);
			}
		}
			
		return entity;
	}
	
	/**
	 * A ShareEntity is returned as is and an Integer is looked up as a share id through
	 * ShareManager; null or any other type gives null.
	 */
	public static ShareEntity toShareEntity(Object data)
	{
		ShareEntity _share = null;
		
		if(data != null && data instanceof ShareEntity)
		{
			_share = (ShareEntity) data;
		}
		else if(data != null && data instanceof Integer)
		{
			UIFServiceData _sData = ShareManager.getInstance().getShareById((Integer)data);
			_share = (ShareEntity)_sData.getData();
		}
		
		return _share;
	}
	
	@Override
	public boolean equals(Object o) 
	{
		// Compares shareId only. MsgEntity.equals, called on a plain message, compares message ids
		// instead, so the result can depend on which side receives the call.
		if(o instanceof ShareEntity)
		{
			ShareEntity e = (ShareEntity)o;
			
			if(e.shareId == this.shareId)
				return true;
			else
				return false;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * 从未读分享事件中创建ShareEntity实体。
	 */
	public static ShareEntity toShareEntity(UnreadShareEvent event)
	{
		// Only the times, shareId and the event message's title, id and master are copied. master
		// and opMaster both take the event message's master, and content stays null so
		// getLazyContent fetches it.
		ShareEntity share = new ShareEntity();
		
		share.setCtime(event.getCtimeValue());
		share.setReadTime(event.getReadTimeValue());
		
		share.shareId = event.id;
		
		share.master = event.msg.master;
		share.opMaster = event.msg.master;
		share.title = event.msg.title;
		share.id = event.msg.id;
		
		return share;
	}
	
	@Override
	public String toString()
	{
		return this.title;
	}
}
