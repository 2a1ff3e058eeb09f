/*
 * Shows a list of commands in a PopupWindow next to an anchor view and reports the user's choice.
 * show builds one text item per non-null command from its brief text and image. It opens the popup
 * above or below the anchor, according to the position given at construction, and keeps it in
 * m_popup so a later show or dismiss closes it first. Clicking an item dismisses the popup and
 * passes the command's full name to the listener. Every dismissal, whether by selection, outside
 * touch or replacement, also calls onContextMenuDismissed.
 */
package com.melvalor.msg.menu;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.menu.UIFContextMenuCommandListener;
import com.melvalor.msg.R;

/**
 * 上下文菜单：在锚点视图旁弹出命令列表(图标+名称)，选中后以完整命令名回调监听器
 */
public class MsgContextMenuWraper
{
    // 弹出位置：在锚点上方(底部菜单用)
    public static final int POSITION_ABOVE = 0;
    // 弹出位置：在锚点下方(顶部栏用)
    public static final int POSITION_BELOW = 1;

    private int m_position;
    private UIFErrorManager m_errorManager;
    /**
     * Only the popup from the latest show; its own dismiss listener clears this field.
     */
    private PopupWindow m_popup = null;

    public MsgContextMenuWraper(int position, UIFErrorManager errorManager)
    {
        m_position = position;
        m_errorManager = errorManager;
    }

    /**
     * 显示菜单；命令中的null项被忽略
     */
    public void show(View anchor, UIFCommand[] commands, final UIFContextMenuCommandListener listener)
    {
        try
        {
            // Closes any open popup first, which fires its dismiss callback to the earlier
            // listener before the new popup is built.
            dismiss();
            LayoutInflater inflater = LayoutInflater.from(anchor.getContext());
            View content = inflater.inflate(R.layout.popup_context_menu, null);
            ViewGroup items = (ViewGroup) content.findViewById(R.id.contextmenu_items);
            for (final UIFCommand command : commands)
            {
                if (command == null)
                {
                    continue;
                }
                TextView item = (TextView) inflater.inflate(R.layout.popup_context_menu_item, items, false);
                item.setText(command.getBrief());
                item.setCompoundDrawablesWithIntrinsicBounds(command.getImageId(), 0, 0, 0);
                item.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Dismisses first, so the listener hears of the dismissal before the
                        // selection.
                        dismiss();
                        listener.onContextMenuSelected(command.getName());
                    }
                });
                items.addView(item);
            }
            final PopupWindow popup = new PopupWindow(content, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
            // A background drawable, here a transparent color, is set so a touch outside the popup
            // can close it.
            popup.setBackgroundDrawable(new ColorDrawable(0));
            popup.setOutsideTouchable(true);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener()
            {
                @Override
                public void onDismiss()
                {
                    // Clears the field only if it still refers to this popup, so dismissing an
                    // older popup cannot forget a newer one.
                    if (m_popup == popup)
                    {
                        m_popup = null;
                    }
                    listener.onContextMenuDismissed();
                }
            });
            m_popup = popup;
            int yoff = 0;
            if (m_position == POSITION_ABOVE)
            {
                content.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                // showAsDropDown places the popup under the anchor, so shifting it up by the
                // anchor height plus the measured popup height puts it just above. An anchor 48 px
                // tall and a menu 200 px tall give yoff -248.
                yoff = -(anchor.getHeight() + content.getMeasuredHeight());
            }
            popup.showAsDropDown(anchor, 0, yoff);
        }
        catch (Exception e)
        {
            // Any failure while building or showing the popup goes to the error manager instead of
            // propagating.
            m_errorManager.handleException("MsgContextMenuWraper", e, null);
        }
    }

    public void dismiss()
    {
        if (m_popup != null)
        {
            m_popup.dismiss();
        }
    }
}
