/*
 * Represents a channel publication that wraps an article. The outer JSON supplies position,
 * publication id, description, push flag and times. The nested "article" supplies title, article
 * id, content, comment count, comment flag, author names and thumbnail.
 */
package com.melvalor.msg.entity;

import com.melvalor.msg.util.Utility;

import org.json.JSONObject;

public class PublicationEntity extends BusinessEntity
{
	public String title;
	
	public int idx;
	
	public int id;
	
	public int commentCount;
	
	public int pubId;
	
	public int leafid;
	
	public boolean enableComment = true;
	
	public boolean isPush = false;
	
	private String utime;
	
	public int approve;
	
	public String approve_desc;
	
	public String descr;
		
	public String content;
	
	public ThumbnailEntity thumbnail = new ThumbnailEntity();
	
	public UserEntity master = new UserEntity();
	
	public void setUtime(String utime)
	{
		this.utime = Utility.getFormedTimeStyle(utime);
	}
	
	public String getUtime()
	{
		return utime;
	}
	
	public static PublicationEntity buildPublicationEntityInstanceByJson(JSONObject jsonPub)
	{
		PublicationEntity entity;
		
		if(jsonPub == null)
		{
			entity = null;
		}
		else
		{
			entity = new PublicationEntity();
			entity.idx = jsonPub.optInt("idx");
			// pubId takes the outer "id", while id is filled from the article's own "id" further
			// down; the two must not be mixed up.
			entity.pubId = jsonPub.optInt("id");
			entity.descr = jsonPub.optString("descr", null);
			entity.isPush = jsonPub.optBoolean("push");
			// utime goes through Utility.getFormedTimeStyle before being stored, and ctime goes
			// through the inherited setCtime.
			entity.setUtime(jsonPub.optString("utime"));
			entity.setCtime(jsonPub.optString("ctime"));
			
			
			JSONObject msgObject = jsonPub.optJSONObject("article");
			
			// Without "article", title stays null, id and commentCount stay 0, and enableComment
			// keeps its true default.
			if(msgObject != null)
			{
				entity.title = msgObject.optString("title");
				entity.id = msgObject.optInt("id");
				// Unlike MsgEntity's builder, a missing content becomes an empty string here
				// rather than null.
				entity.content = msgObject.optString("content");
				entity.commentCount = msgObject.optInt("comment_count");
				
				// The flag is read as an integer and only exactly 1 enables comments; 0, any other
				// number or a missing key disables them.
				int enableCommentFlag = msgObject.optInt("enable_comment");
				if(enableCommentFlag == 1)
				{
					entity.enableComment = true;
				}
				else
				{
					entity.enableComment = false;
				}
				
				JSONObject masterObject = msgObject.optJSONObject("master");
				if(masterObject != null)
				{
					entity.master.m_userName = masterObject.optString("username");
					entity.master.m_firstName = masterObject.optString("first_name");
					entity.master.m_lastName = masterObject.optString("last_name");
				}
				
				JSONObject thumbnailObject = msgObject.optJSONObject("thumbnail");
				if(thumbnailObject != null)
				{
					entity.thumbnail.id = thumbnailObject.optInt("id", 0);
					entity.thumbnail.url = thumbnailObject.optString("url", null);
				}
			}
		}
			
		return entity;
	}
}
