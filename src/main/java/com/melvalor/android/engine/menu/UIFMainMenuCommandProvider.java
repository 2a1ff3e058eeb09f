/*
 * Supplies the main menu's command tree: top-level commands, their children, and each child's
 * top-level parent.
 */
package com.melvalor.android.engine.menu;

/**
 * 主菜单的命令提供者，所有名称都是完整命令名
 */
public interface UIFMainMenuCommandProvider
{
	String[] getAllFirstLevelCommands();

	/** 子菜单命令，null或空表示叶子 */
	String[] getChildrenCommands(String in_FullName);

	String getFirstLevelCommandByChild(String in_FullName);
}
