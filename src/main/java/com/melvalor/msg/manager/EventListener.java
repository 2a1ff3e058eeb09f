/*
 * Callback run when EventManager reports that the unread-event caches changed.
 */
package com.melvalor.msg.manager;

/**
 * 事件更新的监听者
 */
public interface EventListener
{
	void handleEvent();
}
