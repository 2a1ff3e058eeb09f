/*
 * Builds a non-cancelable two-button confirm dialog without showing it. The confirm button calls
 * the task's buttonTask1 and the cancel button calls buttonTask2, each receiving the dialog
 * itself.
 */
package com.melvalor.android.engine.view.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 确认对话框：两个按钮，分别调用任务的buttonTask1和buttonTask2
 */
public class UIFConfirmDialogWraper
{
	private Context m_context = null;
	private String m_message = null;

	public UIFConfirmDialogWraper(Context in_Context, String in_Message)
	{
		m_context = in_Context;
		m_message = in_Message;
	}

	/** 返回未显示的确认对话框，前两个参数未使用 */
	public Dialog getNextDialog(int in_Id, Object in_Data, final UIFDialogTask in_Task)
	{
		// The one-element array lets both listeners, built before create() returns, reach the
		// finished dialog.
		final Dialog[] holder = new Dialog[1];
		holder[0] = new AlertDialog.Builder(m_context)
				.setMessage(m_message)
				.setCancelable(false)
				.setPositiveButton("确定", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface in_Dialog, int in_Which)
					{
						in_Task.buttonTask1(holder[0]);
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface in_Dialog, int in_Which)
					{
						in_Task.buttonTask2(holder[0]);
					}
				})
				.create();
		return holder[0];
	}
}
