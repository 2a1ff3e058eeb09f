/*
 * Callback for a context menu: one selection, or a dismissal.
 */
package com.melvalor.android.engine.menu;

/**
 * 上下文菜单的监听器
 */
public interface UIFContextMenuCommandListener
{
	/** 选中了一个命令（完整命令名） */
	void onContextMenuSelected(String in_FullCommandName);

	void onContextMenuDismissed();
}
