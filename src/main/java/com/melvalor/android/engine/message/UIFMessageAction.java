/*
 * Action run after the user confirms a message dialog.
 */
package com.melvalor.android.engine.message;

/**
 * 消息对话框确认后的动作
 */
public interface UIFMessageAction
{
	void doMessageAction();
}
