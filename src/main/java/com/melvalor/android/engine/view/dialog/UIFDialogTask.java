package com.melvalor.android.engine.view.dialog;

import android.app.Dialog;

/**
 * 对话框按钮的任务
 */
public interface UIFDialogTask
{
	/** 确认（或进度对话框的取消按钮） */
	void buttonTask1(Dialog in_Dialog);

	/** 拒绝 */
	void buttonTask2(Dialog in_Dialog);
}
