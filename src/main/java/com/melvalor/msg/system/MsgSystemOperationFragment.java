/*
 * Abstract placeholder body shown during system operations that turns off both borders.
 */
package com.melvalor.msg.system;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.fragment.UIFBodyWithBorderFragment;

/**
 * 系统操作(升级、激活、刷新等)进行中显示的空白body，默认不显示顶部栏和底部菜单；
 * 不依赖MsgActivity，也可用于MainActivity1
 */
public abstract class MsgSystemOperationFragment extends UIFBodyWithBorderFragment
{
    public MsgSystemOperationFragment(UIFCommand command, UIFApplicationActivity activity)
    {
        super(command, activity);
    }

    @Override
    public boolean isTopVisible()
    {
        // With both flags false, MsgActivity hides the top bar and bottom menu while this body is
        // current.
        return false;
    }

    @Override
    public boolean isBottomVisible()
    {
        return false;
    }
}
