/*
 * Runs work off the UI thread behind a modal progress dialog. execute counts the task, shows the
 * dialog through the dialog manager, and starts one new thread per task. That thread calls
 * doAsyncTask, turns a runtime exception into failure data, and posts to the main looper. The
 * posted code closes the dialog, lowers the count, then calls doUpdateWindow. setHint finds the
 * calling worker's dialog, or else the latest one, and changes its text on the main thread.
 */
package com.melvalor.android.engine.asynctask;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.dialog.UIFDialogManager;
import com.melvalor.android.engine.error.UIFErrorManager;
import com.melvalor.android.engine.error.UIFServiceData;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 异步任务管理器：显示进度对话框，在后台线程执行任务，然后在UI线程交付结果
 */
public class UIFAsyncTaskManager
{
	private UIFApplicationActivity m_activity = null;
	private UIFDialogManager m_dialogManager = null;
	/** 正在执行的任务数 */
	private final AtomicInteger m_running = new AtomicInteger(0);
	/** 最近显示的进度对话框 */
	private volatile ProgressDialog m_lastDialog = null;
	/** 每个后台线程对应的进度对话框，供setHint使用 */
	private final ThreadLocal<ProgressDialog> m_threadDialog = new ThreadLocal<ProgressDialog>();
	private Handler m_handler = null;

	/** 在Activity构造时调用，此时只保存引用 */
	public UIFAsyncTaskManager(UIFApplicationActivity in_Activity, UIFDialogManager in_DialogManager)
	{
		m_activity = in_Activity;
		m_dialogManager = in_DialogManager;
	}

	/**
	 * Created lazily under the lock because worker threads and setHint both call this. It is bound
	 * to the main looper, so posted code runs on the UI thread whatever thread posts it.
	 */
	private synchronized Handler getHandler()
	{
		if (m_handler == null)
		{
			m_handler = new Handler(Looper.getMainLooper());
		}
		return m_handler;
	}

	public boolean getIsServiceProcessing()
	{
		return m_running.get() > 0;
	}

	public void execute(int in_TaskId, String in_Hint, Object[] in_Datas, UIFAsyncTaskAction in_Action)
	{
		execute(in_TaskId, in_Hint, in_Datas, in_Action, null);
	}

	public void execute(final int in_TaskId, String in_Hint, final Object[] in_Datas, final UIFAsyncTaskAction in_Action,
			final UIFAsyncTaskSetting in_Setting)
	{
		// Counting first means a check made while the dialog is showing already sees this task.
		m_running.incrementAndGet();

		// 模态进度对话框，只有设置允许时才有取消按钮；按钮不终止任务，结果仍然交付
		final ProgressDialog dialog = new ProgressDialog(m_activity);
		dialog.setMessage(in_Hint);
		dialog.setIndeterminate(true);
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		if (in_Setting != null && in_Setting.m_cancellable)
		{
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, in_Setting.m_cancelButtonTitle, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface in_Dialog, int in_Which)
				{
					if (in_Setting.m_task != null)
					{
						in_Setting.m_task.buttonTask1(dialog);
					}
				}
			});
		}
		// Back and outside touches are disabled, so this runs only when the dialog is cancelled
		// explicitly. Nothing here stops the worker thread, and its result is still posted.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface in_Dialog)
			{
				in_Action.cancelTask();
			}
		});
		m_lastDialog = dialog;
		m_dialogManager.showDialog(dialog);

		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// This lets setHint, called inside doAsyncTask, find this task's dialog even after
				// later tasks have started.
				m_threadDialog.set(dialog);
				UIFServiceData result;
				try
				{
					result = in_Action.doAsyncTask(in_Datas, in_TaskId);
				}
				catch (RuntimeException e)
				{
					// The exception is reported and replaced by failure data with no data, so
					// doUpdateWindow still runs.
					reportException(e);
					result = UIFErrorManager.createFailureServiceData(null);
				}
				final UIFServiceData data = result;
				getHandler().post(new Runnable()
				{
					@Override
					public void run()
					{
						// 先关闭对话框并清除处理标志，再交付结果
						m_dialogManager.cancelDialog(dialog);
						// The field is cleared only if no later task has replaced it, so setHint
						// from the UI thread still targets the newest dialog.
						if (m_lastDialog == dialog)
						{
							m_lastDialog = null;
						}
						m_running.decrementAndGet();
						in_Action.doUpdateWindow(data, in_TaskId);
					}
				});
			}
		}, "UIFAsyncTask-" + in_TaskId).start();
	}

	/** 修改进度提示，可以在后台线程中调用 */
	public void setHint(final String in_Hint)
	{
		ProgressDialog d = m_threadDialog.get();
		// Off a task thread the ThreadLocal is empty, so the most recent dialog is used; with none
		// open the call does nothing.
		final ProgressDialog dialog = (d != null) ? d : m_lastDialog;
		if (dialog != null)
		{
			getHandler().post(new Runnable()
			{
				@Override
				public void run()
				{
					dialog.setMessage(in_Hint);
				}
			});
		}
	}

	private void reportException(Exception in_E)
	{
		try
		{
			// If this chain of managers cannot be reached, the stack trace is printed instead.
			m_activity.getSystemManager().getErrorManager().handleException("UIFAsyncTaskErrorHandler", in_E, null);
		}
		catch (Exception e)
		{
			in_E.printStackTrace();
		}
	}
}
