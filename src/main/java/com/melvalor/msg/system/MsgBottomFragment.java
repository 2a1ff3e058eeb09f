/*
 * Bottom bar fragment that builds one radio button per first-level menu command. A click either
 * forwards a command straight to the border as EVENT_MENU or opens a context menu above the button
 * with that command's children. When the body fragment changes, or the context menu closes, the
 * checked button is reset to the first-level command that owns the current body's root command.
 * While started, it listens to EventManager and appends the pending event count to the events
 * button's label. The command provider is set in the constructor, so it exists before onCreateView
 * builds the buttons.
 */
package com.melvalor.msg.system;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.fragment.UIFBodyWithBorderFragment;
import com.melvalor.android.engine.menu.UIFContextMenuCommandListener;
import com.melvalor.android.engine.menu.UIFMainMenuCommandProvider;
import com.melvalor.msg.R;
import com.melvalor.msg.manager.EventListener;
import com.melvalor.msg.manager.EventManager;
import com.melvalor.msg.menu.MsgContextMenuWraper;

public class MsgBottomFragment extends MsgBorderFragment implements
        UIFContextMenuCommandListener, EventListener
{
    /**
     * Event code sent to the border together with the chosen command name.
     */
    public static final int EVENT_MENU = 100;
    //菜单容器
    HorizontalScrollView m_menuContainer;
    View m_leftArrow = null;
    View m_rightArrow = null;
    //一致用来判断所滑动的位置，用来判断在一级菜单的死滑动
    int m_scrollXMax = 0;
    //当前主体界面
    UIFBodyFragment m_currentFragment = null;
    //一到五级菜单的命令提供者
    UIFMainMenuCommandProvider m_commandProvider = null;

    /**
     * 功能描述：获得menu的命令提供者
     */
    protected UIFMainMenuCommandProvider getMenuCommandProvider()
    {
        return m_commandProvider;
    }

    /**
     * 功能描述：设置命令提供者
     */
    protected void setMenuCommandProvider(
            UIFMainMenuCommandProvider commandProvider)
    {
        this.m_commandProvider = commandProvider;
    }

    public MsgBottomFragment()
    {
        // Installed here because createMenuItems reads this provider during onCreateView to list
        // the first-level commands.
        setMenuCommandProvider(new MainBottomMenuCommandProvider());
    }

    @Override
    protected void init()
    {
        super.init();
        // Context menus open above their anchor button, which suits a bar placed at the bottom of
        // the screen.
        setContextMenuWraper(new MsgContextMenuWraper(MsgContextMenuWraper.POSITION_ABOVE, getErrorManager()));
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        final Context context = view.getContext();
        //创建一级菜单
        createMenuItems(view, inflater);
        m_menuContainer = (HorizontalScrollView) view.findViewById(R.id.view_menu1_container);

        m_menuContainer.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                        break;
                    default:
                        break;
                }

                // Returning false leaves every touch unconsumed, so the scroll view still handles
                // scrolling itself.
                return false;
            }
        });
        return view;
    }

    /**功能描述 外部第一次布局显示需要调用
     * @return 第一次布局显示id
     */
    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_main_bottom;
    }

    /**
     * 功能描述：body切换完毕后，body调用此方法来改变一级菜单的状态
     */
    @Override
    public void onSetCurrentBodyFragment(UIFBodyWithBorderFragment fragment)
    {
        // Kept so that onContextMenuDismissed can work out the selection again later.
        m_currentFragment = fragment;

        UIFCommand rootCommand = m_currentFragment.getRootCommand();

        // Maps the body's root command to the first-level command above it; that name is the tag
        // of the button to check.
        String command = getMenuCommandProvider()
                .getFirstLevelCommandByChild(rootCommand.getName());

        setSelectedCommand(command);
    }

    /**
     * 功能描述：设置一级菜单的选中项
     * @param command
     */
    private void setSelectedCommand(String command)
    {
        RadioGroup group = (RadioGroup) findViewById(R.id.view_menu1_radiogroup);
        RadioButton buttonToCheck = (RadioButton) group.findViewWithTag(command);
        // Buttons are found by the tag createMenuItems set, the command name. With no matching tag
        // the current check is left as it is; otherwise clearCheck runs first so only the new
        // button ends up checked.
        if (buttonToCheck != null)
        {
            group.clearCheck();
            buttonToCheck.setChecked(true);
        }
    }

    /** 功能描述
     * 创建一级菜单项
     @param view
     @param inflater
     */
    @SuppressWarnings("deprecation")
    private void createMenuItems(final View view, LayoutInflater inflater)
    {
        final Context context = view.getContext();
        RadioGroup group = (RadioGroup) view.findViewById(R.id.view_menu1_radiogroup);
        final String[] commands = getMenuCommandProvider()
                .getAllFirstLevelCommands();

        for (int i = 0; i < commands.length; i++)
        {

            RadioButton button = (RadioButton) inflater.inflate(R.layout.template_main_bottom_item,
                    null);

            UIFCommand command = getCommandManager().getCommand(commands[i]);

            // Ids are offset from the group's own id so that each button's id differs from the
            // group's and from the others', e.g. the third command (i = 2) gets group id + 3.
            button.setId(R.id.view_menu1_radiogroup + i + 1);
            // The command name is stored as the tag; the click handler, setSelectedCommand and
            // handleEvent all use it to identify the button.
            button.setTag(command.getName());
            button.setCompoundDrawablesWithIntrinsicBounds(null, context
                    .getResources().getDrawable(command.getImageId()), null,
                    null);
            button.setText(command.getBrief());
            button.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v)
                {
                    Context context = v.getContext();
                    String command = (String) v.getTag();
                    String[] childCommands = getMenuCommandProvider()
                            .getChildrenCommands(command);
                    // A command with no children, whether the list is null or empty, is dispatched
                    // at once. Otherwise its children are shown in the context menu, and this
                    // fragment receives the choice or the dismissal.
                    if (childCommands == null || childCommands.length == 0)
                    {
                        onContextMenuSelected(command);
                    }
                    else
                    {
                        UIFCommand[] childUifCommands = getCommandManager()
                                .getCommands(childCommands);
                        getContextMenuWraper().show(v, childUifCommands,
                                MsgBottomFragment.this);
                    }

                }
            });
            group.addView(button);
        }
    }

    private int getPixel(Context context, int dp)
    {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                dm);
    }

    protected void updateArrow()
    {
        int x = m_menuContainer.getScrollX();//得到已经滑过的距离
        // An offset of 0 or less means the left edge is in view, so the left arrow is hidden.
        if (x <= 0)
        {
            m_leftArrow.setVisibility(View.GONE);
        }
        else
        {
            m_leftArrow.setVisibility(View.VISIBLE);
        }
        int maxXToScroll = m_menuContainer.getMaxScrollAmount();//最大可以滑过的距离

        //只要后不断选择，滑动的位置坑定 //在最有一循环 所以这种办法过时，不能判断位置
        if (x > m_scrollXMax)
        {
            m_scrollXMax = x;
            m_rightArrow.setVisibility(View.VISIBLE);
        }
        else if (x == m_scrollXMax)
        {
            m_rightArrow.setVisibility(View.GONE);
        }
        else
        {
            m_rightArrow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 功能描述 
     消息事件处理
     */
    @Override
    public void handleEvent()
    {

        Activity activity = getActivity();
        View view = activity.findViewById(R.id.fragment_bottom_container);
        // The events button is found by its fully qualified command name in the main application,
        // which matches the tag createMenuItems gave it.
        RadioButton eventMenu = (RadioButton) view

        .findViewWithTag(UIFCommand.getFullCommandName("main",
                        "COMMAND_MENU1_EVENTS"));

        // With zero events the plain label is shown; otherwise the count is added, e.g. 3 pending
        // events show the label followed by (3).
        if (EventManager.getInstance().getEventNumber() == 0)
        {
            eventMenu.setText(getStringById(R.string.COMMAND_MENU1_EVENTS));
        }
        else
        {
            eventMenu.setText(getStringById(R.string.COMMAND_MENU1_EVENTS)
                    + "(" + EventManager.getInstance().getEventNumber() + ")");
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with the removal in onStop, so the label only updates while the fragment is
        // started.
        EventManager.getInstance().addEventListener(this);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        EventManager.getInstance().removeEventListener(this);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        EventManager.getInstance().removeEventListener(this);
    }

    @Override
    public void onContextMenuSelected(String command)
    {
        // Both direct clicks on buttons without children and choices from the context menu end
        // here.
        informBorderEvent(EVENT_MENU, command);
    }

    @Override
    public void onContextMenuDismissed()
    {
        // Clicking a button checks it even when no child is picked, so the check is moved back to
        // the current body's first-level command.
        UIFCommand rootCommand = m_currentFragment.getRootCommand();

        String command = getMenuCommandProvider()
                .getFirstLevelCommandByChild(rootCommand.getName());

        setSelectedCommand(command);
    }
}
