/*
 * Base for the border fragments. It holds the context menu wrapper a subclass installs and
 * forwards its events to the hosting MsgActivity.
 */
package com.melvalor.msg.system;

import com.melvalor.android.engine.fragment.UIFBorderFragment;
import com.melvalor.msg.menu.MsgContextMenuWraper;

/**
 * MsgActivity的边框(顶部栏、底部菜单)的基类：带一个上下文菜单，
 * 通过informBorderEvent把事件交给所在的MsgActivity
 */
public abstract class MsgBorderFragment extends UIFBorderFragment
{
    /**
     * Null until a subclass sets it; MsgTopFragment does so in init.
     */
    private MsgContextMenuWraper m_contextMenuWraper = null;

    public void setContextMenuWraper(MsgContextMenuWraper wraper)
    {
        m_contextMenuWraper = wraper;
    }

    public MsgContextMenuWraper getContextMenuWraper()
    {
        return m_contextMenuWraper;
    }

    /**
     * 把边框事件交给所在的MsgActivity.onBorderFragmentEvent
     */
    public void informBorderEvent(int code, Object data)
    {
        // In any other activity the event is dropped.
        if (getActivity() instanceof MsgActivity)
        {
            ((MsgActivity) getActivity()).onBorderFragmentEvent(this, code, data);
        }
    }
}
