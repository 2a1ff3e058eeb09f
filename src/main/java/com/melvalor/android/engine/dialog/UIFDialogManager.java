/*
 * Shows a dialog at once when the activity can take it, otherwise parks it until
 * showHibernateDialog runs. Whether showing is allowed follows the transfer manager's
 * isAllowTransfer. cancelDialog removes a dialog from both the screen and the parked list, so a
 * task that finishes while its dialog is parked leaves nothing behind.
 */
package com.melvalor.android.engine.dialog;

import android.app.Dialog;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommandTransferManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 对话框管理器。Activity不能显示对话框时（保存状态之后），对话框先休眠，到下次onResume再显示。
 */
public class UIFDialogManager
{
	private UIFApplicationActivity m_activity = null;
	/** 休眠的对话框 */
	private List<Dialog> m_hibernateDialogs = new ArrayList<Dialog>();

	/** 在Activity构造时调用，此时只保存引用 */
	public UIFDialogManager(UIFApplicationActivity in_Activity)
	{
		m_activity = in_Activity;
	}

	private boolean canShow()
	{
		if (m_activity == null || m_activity.isFinishing())
		{
			return false;
		}
		UIFCommandTransferManager tm = m_activity.getCommandTransferManager();
		// With no transfer manager yet, showing is allowed.
		return (tm == null) || tm.isAllowTransfer();
	}

	public void showDialog(Dialog in_Dialog)
	{
		if (in_Dialog == null)
		{
			return;
		}
		if (canShow())
		{
			in_Dialog.show();
		}
		else if (!m_hibernateDialogs.contains(in_Dialog))
		{
			// Duplicates are skipped, so parking the same dialog twice shows it once.
			m_hibernateDialogs.add(in_Dialog);
		}
	}

	/** 关闭对话框，对已关闭或休眠中的对话框也安全 */
	public void cancelDialog(Dialog in_Dialog)
	{
		if (in_Dialog == null)
		{
			return;
		}
		m_hibernateDialogs.remove(in_Dialog);
		try
		{
			if (in_Dialog.isShowing())
			{
				in_Dialog.dismiss();
			}
		}
		catch (Exception e)
		{
			// 所在窗口已经销毁
		}
	}

	public boolean hasHibernateDialog()
	{
		return !m_hibernateDialogs.isEmpty();
	}

	/** 显示所有休眠的对话框，不再检查是否允许显示 */
	public void showHibernateDialog()
	{
		// The list is copied and cleared before any show call, so a show that parks or cancels
		// dialogs cannot disturb this loop.
		List<Dialog> dialogs = new ArrayList<Dialog>(m_hibernateDialogs);
		m_hibernateDialogs.clear();
		for (Dialog d : dialogs)
		{
			d.show();
		}
	}
}
