/*
 * Body fragment with a top bar and bottom menu that runs commands picked from its page context
 * menu.
 */
package com.melvalor.msg.system;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.fragment.UIFBodyWithBorderFragment;

/**
 * 带顶部栏和底部菜单的body。页面上下文菜单(getPageContext)显示在顶部栏，
 * 单项上下文菜单由showItemContextMenu显示
 */
public abstract class MsgBodyWithTopBottomFragment extends UIFBodyWithBorderFragment
{
    public MsgBodyWithTopBottomFragment(UIFCommand command, UIFApplicationActivity activity)
    {
        super(command, activity);
    }

    /**
     * 执行页面上下文菜单中选中的命令，数据为getData(命令)：
     * 有界面的命令跳转过去，其他命令交给onContextMenuTaskCommand
     */
    public void doPageContextCommand(String command)
    {
        UIFCommand cmd = getCommandManager().getCommand(command);
        if (cmd == null)
        {
            return;
        }
        // Type 2 commands and commands with no fragment class stay on this page through
        // onContextMenuTaskCommand. The rest open their page through the transfer manager. Both
        // receive getData for the command, and an unknown name does nothing.
        if (cmd.getType() == 2 || cmd.getFragmentClass() == null)
        {
            onContextMenuTaskCommand(command, getData(command));
        }
        else
        {
            getCommandTransferManager().command(command, getData(command));
        }
    }
}
