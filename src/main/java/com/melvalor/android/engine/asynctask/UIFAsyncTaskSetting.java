/*
 * Options for one execute call's progress dialog; with no setting, or m_cancellable false, the
 * dialog gets no button.
 */
package com.melvalor.android.engine.asynctask;

import com.melvalor.android.engine.view.dialog.UIFDialogTask;

/**
 * 异步任务进度对话框的设置
 */
public class UIFAsyncTaskSetting
{
	/** 是否显示取消按钮 */
	public boolean m_cancellable = false;
	/** 取消按钮的标题 */
	public String m_cancelButtonTitle = null;
	/** 点击取消按钮时调用其buttonTask1 */
	public UIFDialogTask m_task = null;

	public UIFAsyncTaskSetting()
	{
	}
}
