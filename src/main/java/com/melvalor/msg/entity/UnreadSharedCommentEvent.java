package com.melvalor.msg.entity;

/**
 * 未读事件：分享有新评论（与未读分享同样的结构）
 */
public class UnreadSharedCommentEvent extends UnreadShareEvent
{
}
