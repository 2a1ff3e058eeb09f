/*
 * Static UI helpers: a foreground check for this app's package, a scroll deferred until layout,
 * lookup of the current body fragment for a view, and hiding the soft keyboard.
 */
package com.melvalor.android.engine.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommandTransferManager;
import com.melvalor.android.engine.fragment.UIFBodyFragment;

import java.util.List;

/**
 * 界面工具
 */
public class UIFUtilManager
{
	/** 本应用包中的某个Activity是否在最前面 */
	public static boolean isActivityForground(Context in_Context)
	{
		try
		{
			ActivityManager am = (ActivityManager) in_Context.getSystemService(Context.ACTIVITY_SERVICE);
			// Only the top task is requested; if its top activity belongs to this package, the app
			// counts as foreground. Any exception yields false.
			List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
			if (tasks != null && !tasks.isEmpty() && tasks.get(0).topActivity != null)
			{
				return in_Context.getPackageName().equals(tasks.get(0).topActivity.getPackageName());
			}
		}
		catch (Exception e)
		{
			// 无法判断时视为不在前台
		}
		return false;
	}

	/** 垂直滚动，在布局完成后执行 */
	public static void scrollBy(final ScrollView in_View, final int in_Dy)
	{
		// Posting puts the scroll on the view's message queue, so it runs after layout work that
		// is already queued.
		in_View.post(new Runnable()
		{
			@Override
			public void run()
			{
				in_View.scrollBy(0, in_Dy);
			}
		});
	}

	/** 视图所在的当前页面，没有时返回null */
	public static UIFBodyFragment getBodyFragmentByView(View in_View)
	{
		// The view's context has to be the application activity itself; a wrapped context fails
		// the instanceof test and yields null.
		if (in_View != null && in_View.getContext() instanceof UIFApplicationActivity)
		{
			UIFCommandTransferManager tm = ((UIFApplicationActivity) in_View.getContext()).getCommandTransferManager();
			return (tm == null) ? null : tm.getCurrentFragment();
		}
		return null;
	}

	public static void hideSoftInput(Activity in_Activity)
	{
		if (in_Activity == null)
		{
			return;
		}
		View focus = in_Activity.getCurrentFocus();
		if (focus == null)
		{
			// With no focused view, the decor view supplies the window token, so the keyboard can
			// still be hidden.
			focus = in_Activity.getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager) in_Activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
		{
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}
}
