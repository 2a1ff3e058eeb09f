/*
 * Holds a received share's id and the shared item. The read time is passed through
 * Utility.getFormedTimeStyle when it is set, and the getter returns that formatted value.
 */
package com.melvalor.msg.entity;

import com.melvalor.msg.util.Utility;

/**
 * 未读事件：收到新分享
 */
public class UnreadShareEvent extends BusinessEntity
{
	/** 分享id */
	public int id;
	
	/** 分享的收藏：id、title、content、master */
	public MsgEntity msg;
	
	/** 阅读时间，未读时为空或"null" */
	private String readTime;
	
	public void setReadTime(String readTime)
	{
		this.readTime = Utility.getFormedTimeStyle(readTime);
	}
	
	public String getReadTimeValue()
	{
		return readTime;
	}
}
