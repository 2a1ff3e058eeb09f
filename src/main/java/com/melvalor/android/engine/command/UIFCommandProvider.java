/*
 * Supplies one pack's commands; UIFCommandManager indexes providers by getPackage and asks them
 * for short names.
 */
package com.melvalor.android.engine.command;

/**
 * 命令提供者，一个包的所有命令
 */
public interface UIFCommandProvider
{
	String getDescription();

	/** 按短命令名获取命令，不存在时返回null */
	UIFCommand getCommand(String in_CommandName);

	UIFCommand[] getCommands();

	/** 包名 */
	String getPackage();
}
