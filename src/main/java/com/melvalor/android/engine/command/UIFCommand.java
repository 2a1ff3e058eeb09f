/*
 * Describes a page or action and is fixed at construction except for the pack name. The full name
 * joins pack and short name with a double hyphen.
 */
package com.melvalor.android.engine.command;

/**
 * 命令：页面（或无页面动作）的描述。完整命令名为 包名--命令名
 */
public class UIFCommand
{
	private String m_commandName = null;
	private int m_imageId = 0;
	private String m_brief = null;
	/** 0 根页面，1 压栈页面，2 无页面动作 */
	private int m_type = 0;
	private Class m_fragmentClass = null;
	private String m_packName = null;

	public UIFCommand(String in_CommandName, int in_ImageId, String in_Brief, int in_Type)
	{
		this(in_CommandName, in_ImageId, in_Brief, in_Type, null);
	}

	public UIFCommand(String in_CommandName, int in_ImageId, String in_Brief, int in_Type, Class in_FragmentClass)
	{
		m_commandName = in_CommandName;
		m_imageId = in_ImageId;
		m_brief = in_Brief;
		m_type = in_Type;
		m_fragmentClass = in_FragmentClass;
	}

	/** 生成完整命令名 */
	public static String getFullCommandName(String in_Pack, String in_Name)
	{
		// For example, pack sales and name order give sales--order. UIFCommandManager splits at
		// the first double hyphen, so a pack name containing one cannot be looked up.
		return in_Pack + "--" + in_Name;
	}

	/** 短命令名 */
	public String getCommandName()
	{
		return m_commandName;
	}

	public void setPackName(String in_PackName)
	{
		m_packName = in_PackName;
	}

	public String getPackName()
	{
		return m_packName;
	}

	/** 完整命令名 */
	public String getName()
	{
		// The name is rebuilt on each call, so setPackName changes both getName and toString from
		// then on.
		return getFullCommandName(getPackName(), getCommandName());
	}

	public int getType()
	{
		return m_type;
	}

	public Class getFragmentClass()
	{
		return m_fragmentClass;
	}

	public int getImageId()
	{
		return m_imageId;
	}

	public String getBrief()
	{
		return m_brief;
	}

	@Override
	public String toString()
	{
		return getName();
	}
}
