/*
 * Shows a non-cancelable message dialog with a single confirm button through the dialog manager.
 * All three public methods go through show and differ only in the action run after the dialog is
 * cancelled.
 */
package com.melvalor.android.engine.message;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.dialog.UIFDialogManager;

/**
 * 消息管理器：通过对话框管理器显示只有一个确定按钮的消息框
 */
public class UIFMessageManager
{
	private UIFApplicationActivity m_activity = null;
	private UIFDialogManager m_dialogManager = null;

	/** 在Activity构造时调用，此时只保存引用 */
	public UIFMessageManager(UIFApplicationActivity in_Activity, UIFDialogManager in_DialogManager)
	{
		m_activity = in_Activity;
		m_dialogManager = in_DialogManager;
	}

	public void showMessage(String in_Message)
	{
		show(in_Message, null);
	}

	/** 确定后先关闭对话框，再执行动作 */
	public void showMessageAndDoSth(String in_Message, UIFMessageAction in_Action)
	{
		show(in_Message, in_Action);
	}

	/** 确定后返回上一页面 */
	public void showMessageAndReturn(String in_Message)
	{
		show(in_Message, new UIFMessageAction()
		{
			@Override
			public void doMessageAction()
			{
				// Goes back through the activity's command transfer manager, which is read when
				// the button is clicked.
				m_activity.getCommandTransferManager().previous();
			}
		});
	}

	private void show(String in_Message, final UIFMessageAction in_Action)
	{
		// The one-element array lets the click listener, which is built before create() returns,
		// reach the finished dialog.
		final Dialog[] holder = new Dialog[1];
		holder[0] = new AlertDialog.Builder(m_activity)
				.setMessage(in_Message)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface in_Dialog, int in_Which)
					{
						m_dialogManager.cancelDialog(holder[0]);
						// A null action means a plain message, and the dialog just closes.
						if (in_Action != null)
						{
							in_Action.doMessageAction();
						}
					}
				})
				.create();
		m_dialogManager.showDialog(holder[0]);
	}
}
