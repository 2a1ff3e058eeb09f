/*
 * Base activity that surrounds the body fragment area with a top bar and an optional bottom menu.
 * myOnCreate adds the border fragments named by getAllBorderTags into their containers, creating
 * the containers when the layout lacks them, and hides them. After each page transfer,
 * updateBorders shows each container only if the current body is a UIFBodyWithBorderFragment that
 * asks for it. Border events arrive through the abstract onBorderFragmentEvent, and
 * handleBarFragmentEvent turns top-bar events into going back, submitting or running a page
 * context command.
 */
package com.melvalor.msg.system;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommandTransferManager;
import com.melvalor.android.engine.fragment.UIFBodyFragment;
import com.melvalor.android.engine.fragment.UIFBodyWithBorderFragment;
import com.melvalor.android.engine.fragment.UIFBorderFragment;
import com.melvalor.msg.R;

/**
 * 带边框的Activity：顶部栏(MsgTopFragment)显示在body上方，底部菜单(MsgBottomFragment)显示在下方。
 * 每次页面跳转完成后，按当前body决定边框是否显示
 */
public abstract class MsgActivity extends UIFApplicationActivity
{
    public static final String TOPFRAGMENTNAME = "MSG_TOP_FRAGMENT";
    public static final String BOTTOMFRAGMENTNAME = "MSG_BOTTOM_FRAGMENT";

    // 布局中没有边框容器时，包住body容器的竖直布局
    private LinearLayout m_borderBox = null;

    public MsgActivity()
    {
        super();
    }

    /**
     * 边框发出的事件，fragment.getName()为其标签(TOPFRAGMENTNAME、BOTTOMFRAGMENTNAME)
     */
    public abstract void onBorderFragmentEvent(UIFBorderFragment fragment, int code, Object data);

    /**
     * 本Activity使用的边框标签
     */
    protected abstract String[] getAllBorderTags();

    /**
     * 是否使用底部菜单
     */
    protected boolean isBottomVisible()
    {
        return true;
    }

    @Override
    protected void myOnCreate(Bundle savedInstanceState)
    {
        super.myOnCreate(savedInstanceState);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        for (String tag : getAllBorderTags())
        {
            boolean top = TOPFRAGMENTNAME.equals(tag);
            // Handles only the top tag, plus the bottom tag when isBottomVisible is true; other
            // tags are ignored.
            if (!top && !(BOTTOMFRAGMENTNAME.equals(tag) && isBottomVisible()))
            {
                continue;
            }
            // 容器总要存在，重建时FragmentManager恢复的边框也放在这里；显示与否由updateBorders决定
            ViewGroup container = getBorderContainer(top);
            container.setVisibility(View.GONE);
            // After recreation the FragmentManager already holds the fragment under its tag, so
            // adding it again would create a duplicate.
            if (fm.findFragmentByTag(tag) == null)
            {
                ft.add(container.getId(), top ? new MsgTopFragment() : new MsgBottomFragment(), tag);
            }
        }
        ft.commit();
    }

    /**
     * 取得顶部或底部的边框容器，布局中没有时创建
     */
    private ViewGroup getBorderContainer(boolean top)
    {
        int id = top ? R.id.msgactivity_top_container : R.id.fragment_bottom_container;
        ViewGroup container = (ViewGroup) findViewById(id);
        if (container == null)
        {
            // The first missing container wraps the body. The body is removed from its parent and
            // put in a vertical LinearLayout where it takes all leftover height. The box then goes
            // back at the body's old index with the body's old layout parameters.
            if (m_borderBox == null)
            {
                // The body container must carry FRAGMENT_BODY_CONTAINER_TAG somewhere under the
                // content view.
                View body = findViewById(android.R.id.content)
                        .findViewWithTag(UIFCommandTransferManager.FRAGMENT_BODY_CONTAINER_TAG);
                ViewGroup parent = (ViewGroup) body.getParent();
                int index = parent.indexOfChild(body);
                ViewGroup.LayoutParams lp = body.getLayoutParams();
                parent.removeViewAt(index);
                m_borderBox = new LinearLayout(this);
                m_borderBox.setOrientation(LinearLayout.VERTICAL);
                m_borderBox.addView(body, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
                parent.addView(m_borderBox, index, lp);
            }
            container = new FrameLayout(this);
            container.setId(id);
            // The top container is inserted first and the bottom one last, so the order is top,
            // body, bottom whichever is created first.
            m_borderBox.addView(container, top ? 0 : m_borderBox.getChildCount(), new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        }
        return container;
    }

    @Override
    public void onFinishTransfer(boolean transfered)
    {
        super.onFinishTransfer(transfered);
        updateBorders();
    }

    /**
     * 按当前body显示或隐藏边框(边框由body的onResume通知body已切换)
     */
    private void updateBorders()
    {
        // Nothing happens until both a transfer manager and a current body exist.
        if (getCommandTransferManager() == null || getCommandTransferManager().getCurrentFragment() == null)
        {
            return;
        }
        UIFBodyFragment body = getCommandTransferManager().getCurrentFragment();
        setBorderVisible(R.id.msgactivity_top_container, isBorderVisible(body, true));
        // The bottom menu shows only if both this activity's isBottomVisible and the body ask for
        // it.
        setBorderVisible(R.id.fragment_bottom_container, isBottomVisible() && isBorderVisible(body, false));
    }

    private void setBorderVisible(int id, boolean visible)
    {
        // A container may be absent, for example the bottom one when this activity hides the
        // bottom, so null is skipped.
        View container = findViewById(id);
        if (container != null)
        {
            container.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    // 只有带边框的body显示边框，其他body自己画顶部栏
    private static boolean isBorderVisible(UIFBodyFragment body, boolean top)
    {
        // A body that isn't a UIFBodyWithBorderFragment hides both borders, whatever its own flags
        // say.
        return body instanceof UIFBodyWithBorderFragment && (top ? body.isTopVisible() : body.isBottomVisible());
    }

    /**
     * 顶部栏事件：返回、提交(先校验)、页面上下文菜单命令
     */
    protected void handleBarFragmentEvent(int code, Object data)
    {
        // The current body is read on each event, so the action applies to whichever page is
        // showing when the button is pressed. Unknown codes are ignored.
        UIFBodyFragment body = getCommandTransferManager().getCurrentFragment();
        switch (code)
        {
            case MsgTopFragment.EVENT_PREVIOUS:
                getCommandTransferManager().previous();
                break;
            // Goes through submit, which validates before doSubmit; other bodies ignore the event.
            case MsgTopFragment.EVENT_SUBMIT:
                if (body instanceof MsgBodyWithTopBottomSubmittableFragment)
                {
                    ((MsgBodyWithTopBottomSubmittableFragment) body).submit();
                }
                break;
            case MsgTopFragment.EVENT_CONTEXT:
                if (body instanceof MsgBodyWithTopBottomFragment)
                {
                    ((MsgBodyWithTopBottomFragment) body).doPageContextCommand((String) data);
                }
                break;
        }
    }
}
