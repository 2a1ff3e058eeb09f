/*
 * Callback invoked when the user's session is found to be no longer logged in.
 */
package com.melvalor.msg.event;

/**
 * 用户未登录（会话失效）事件的监听者
 */
public interface UserUnloggedEventListener
{
	void onUserUnlogged();
}
