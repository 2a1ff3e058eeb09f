package com.melvalor.msg.entity;

/**
 * 未读事件：我的收藏有新评论
 */
public class UnreadMsgCommentEvent
{
	/** 只有 id、title、groupId */
	public MsgEntity msg;
}
