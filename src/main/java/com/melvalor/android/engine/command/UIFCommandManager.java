/*
 * Routes full command names to per-pack providers registered through init.
 */
package com.melvalor.android.engine.command;

import android.util.Log;

import com.melvalor.android.engine.error.UIFErrorManager;

import java.util.HashMap;
import java.util.Map;

/**
 * 命令管理器：按包名管理命令提供者，按完整命令名查找命令
 */
public class UIFCommandManager
{
	private UIFErrorManager m_errorManager = null;
	private Map<String, UIFCommandProvider> m_providers = new HashMap<String, UIFCommandProvider>();

	public UIFCommandManager(UIFErrorManager in_ErrorManager)
	{
		m_errorManager = in_ErrorManager;
	}

	/** 注册命令提供者，每个包一个 */
	public void init(UIFCommandProvider in_Provider)
	{
		// Providers are keyed by package, so a second provider for the same package replaces the
		// first.
		m_providers.put(in_Provider.getPackage(), in_Provider);
	}

	/** 按完整命令名（包名--命令名）获取命令，不存在时返回null */
	public UIFCommand getCommand(String in_FullName)
	{
		// The name is split at the first double hyphen: a--b--c gives pack a and short name b--c.
		// A null name, a missing separator, an unknown pack or an unknown command each yield null
		// plus a warning.
		int pos = (in_FullName == null) ? -1 : in_FullName.indexOf("--");
		UIFCommandProvider provider = (pos < 0) ? null : m_providers.get(in_FullName.substring(0, pos));
		UIFCommand command = (provider == null) ? null : provider.getCommand(in_FullName.substring(pos + 2));
		if (command == null)
		{
			Log.w("UIFCommandManager", "Unknown command: " + in_FullName);
		}
		return command;
	}

	/** 按顺序获取多个命令 */
	public UIFCommand[] getCommands(String[] in_FullNames)
	{
		// Output positions match the input, with null for unknown names; a null array gives an
		// empty one.
		UIFCommand[] out = new UIFCommand[in_FullNames == null ? 0 : in_FullNames.length];
		for (int i = 0; i < out.length; i++)
		{
			out[i] = getCommand(in_FullNames[i]);
		}
		return out;
	}
}
