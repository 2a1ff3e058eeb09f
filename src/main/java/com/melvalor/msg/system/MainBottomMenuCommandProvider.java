/*
 * Defines the two-level bottom menu: seven first-level commands in the "main" package, of which
 * only the last, the system entry, has children. The provider answers which children a first-level
 * command opens and which first-level entry a command belongs to, comparing full command names.
 */
package com.melvalor.msg.system;

import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.menu.UIFMainMenuCommandProvider;

/**
 * 底部菜单的命令层次：一级菜单及其子菜单，均为完整命令名
 */
public class MainBottomMenuCommandProvider implements UIFMainMenuCommandProvider
{
    private static final String PACK = "main";

    // 一级菜单
    private final String[] m_firstLevel = {
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU1_MSG"),
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU1_SHARE"),
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU1_NEWMSG"),
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU1_CONTACTS"),
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU1_SETTING"),
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU1_EVENTS"),
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU1_SYSTEM") };

    // "系统"的子菜单
    private final String[] m_systemChildren = {
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU2_REFRESH"),
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU2_HELPER"),
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU2_LOGOUT"),
            UIFCommand.getFullCommandName(PACK, "COMMAND_MENU2_QUIT") };

    @Override
    public String[] getAllFirstLevelCommands()
    {
        return m_firstLevel;
    }

    /**
     * 返回子菜单命令；没有子菜单时返回null，点击即执行该命令
     */
    @Override
    public String[] getChildrenCommands(String command)
    {
        // Index 6 is COMMAND_MENU1_SYSTEM, so any reordering of m_firstLevel must keep this index,
        // and the one in getFirstLevelCommandByChild, in step.
        if (m_firstLevel[6].equals(command))
        {
            return m_systemChildren;
        }
        return null;
    }

    /**
     * 返回命令所属的一级菜单；不属于底部菜单的命令返回null
     */
    @Override
    public String getFirstLevelCommandByChild(String command)
    {
        // A first-level command maps to itself, and a system child maps to the system entry. For
        // example, the full name of COMMAND_MENU2_LOGOUT returns that of COMMAND_MENU1_SYSTEM.
        for (String first : m_firstLevel)
        {
            if (first.equals(command))
            {
                return first;
            }
        }
        for (String child : m_systemChildren)
        {
            if (child.equals(command))
            {
                return m_firstLevel[6];
            }
        }
        return null;
    }
}
