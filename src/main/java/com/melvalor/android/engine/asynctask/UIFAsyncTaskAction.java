package com.melvalor.android.engine.asynctask;

import com.melvalor.android.engine.error.UIFServiceData;

/**
 * 异步任务的执行者
 */
public interface UIFAsyncTaskAction
{
	/** 在后台线程中执行，可以返回null */
	UIFServiceData doAsyncTask(Object[] in_Datas, int in_TaskId);

	/** 在UI线程中处理结果 */
	void doUpdateWindow(UIFServiceData in_Data, int in_TaskId);

	/** 任务被取消 */
	void cancelTask();
}
