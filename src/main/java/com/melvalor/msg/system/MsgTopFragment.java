/*
 * Top bar border fragment that mirrors the current body and reports button presses to MsgActivity.
 * onSetCurrentBodyFragment remembers the body and takes the title from its command. It shows back
 * only when there is a previous fragment, shows the context button when the page context has
 * commands, and shows the submit button for submittable bodies. Back, submit and context-menu
 * selections go out through informBorderEvent with codes 1, 2 and 3. The context button opens a
 * popup below itself listing the body's page context commands.
 */
package com.melvalor.msg.system;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.fragment.UIFBodyWithBorderFragment;
import com.melvalor.android.engine.menu.UIFContextMenuCommandListener;
import com.melvalor.msg.R;
import com.melvalor.msg.menu.MsgContextMenuWraper;

/**
 * 顶部栏：显示当前body的标题、返回按钮、页面上下文菜单按钮，可提交的body还显示提交按钮
 */
public class MsgTopFragment extends MsgBorderFragment implements UIFContextMenuCommandListener
{
    public static final int EVENT_PREVIOUS = 1;
    public static final int EVENT_SUBMIT = 2;
    // data为选中的页面上下文命令的完整名称
    public static final int EVENT_CONTEXT = 3;

    //当前主体界面
    UIFBodyWithBorderFragment m_currentFragment = null;

    public MsgTopFragment()
    {
    }

    @Override
    protected void init()
    {
        super.init();
        // The popup opens below the button, as suits a top bar, and its errors go to this
        // fragment's error manager.
        setContextMenuWraper(new MsgContextMenuWraper(MsgContextMenuWraper.POSITION_BELOW, getErrorManager()));
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.fragment_top;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.msgtop_back).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                informBorderEvent(EVENT_PREVIOUS, null);
            }
        });
        view.findViewById(R.id.msgtop_submit).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                informBorderEvent(EVENT_SUBMIT, null);
            }
        });
        view.findViewById(R.id.msgtop_context).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The command list is fetched at click time, so it reflects the page context as it
                // is then. With no body or no commands, nothing opens.
                UIFCommand[] commands = m_currentFragment == null ? null : m_currentFragment.getPageContext();
                if (commands != null)
                {
                    getContextMenuWraper().show(v, commands, MsgTopFragment.this);
                }
            }
        });
        return view;
    }

    /**
     * 功能描述：body切换完毕后刷新标题和按钮
     */
    @Override
    public void onSetCurrentBodyFragment(UIFBodyWithBorderFragment fragment)
    {
        m_currentFragment = fragment;
        if (getView() == null)
        {
            // Without a view only the body is stored; this call updates neither the title nor the
            // buttons.
            return;
        }
        ((TextView) findViewById(R.id.msgtop_title)).setText(fragment.getCommand().getBrief());
        findViewById(R.id.msgtop_back).setVisibility(
                fragment.getPreviousFragment() != null ? View.VISIBLE : View.GONE);
        UIFCommand[] commands = fragment.getPageContext();
        findViewById(R.id.msgtop_context).setVisibility(
                commands != null && commands.length > 0 ? View.VISIBLE : View.GONE);
        TextView submit = (TextView) findViewById(R.id.msgtop_submit);
        if (fragment instanceof MsgBodyWithTopBottomSubmittableFragment)
        {
            submit.setText(((MsgBodyWithTopBottomSubmittableFragment) fragment).getSubmitTitle());
            submit.setVisibility(View.VISIBLE);
        }
        else
        {
            submit.setVisibility(View.GONE);
        }
    }

    @Override
    public void onContextMenuSelected(String command)
    {
        // The full command name travels as the event data, which handleBarFragmentEvent passes to
        // doPageContextCommand.
        informBorderEvent(EVENT_CONTEXT, command);
    }

    @Override
    public void onContextMenuDismissed()
    {
    }
}
