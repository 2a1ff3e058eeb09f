/*
 * Base page that the transfer manager builds from a command and the activity. It reaches every
 * manager through that stored activity rather than through getActivity. It links to the page
 * beneath it through m_previousFragment, forming a stack. Each lifecycle callback calls the
 * framework first, then the matching my hook, and sends any Exception from the hook to the error
 * manager instead of letting it propagate. myOnCreateView builds the view, and m_rootView keeps it
 * before the framework attaches it.
 */
package com.melvalor.android.engine.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.application.UIFApplication;
import com.melvalor.android.engine.application.UIFSystemManager;
import com.melvalor.android.engine.asynctask.UIFAsyncTaskManager;
import com.melvalor.android.engine.command.UIFCommand;
import com.melvalor.android.engine.command.UIFCommandManager;
import com.melvalor.android.engine.command.UIFCommandTransferManager;
import com.melvalor.android.engine.config.UIFConfigureManager;
import com.melvalor.android.engine.dialog.UIFDialogManager;
import com.melvalor.android.engine.message.UIFMessageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 主体页面的基类，由页面跳转管理器通过(命令, Activity)构造函数生成
 */
public abstract class UIFBodyFragment extends Fragment
{
	private UIFCommand m_command = null;
	private UIFApplicationActivity m_activity = null;
	/**
	 * This is null for a root page; getRootCommand walks these links.
	 */
	private UIFBodyFragment m_previousFragment = null;
	private LayoutInflater m_inflater = null;
	private View m_rootView = null;
	private boolean m_inputChanged = false;
	/** setData收到的数据：来源命令名和数据 */
	private String m_dataCommand = null;
	/**
	 * getData returns this value for any command name asked.
	 */
	private Object m_data = null;

	public UIFBodyFragment(UIFCommand in_Command, UIFApplicationActivity in_Activity)
	{
		m_command = in_Command;
		m_activity = in_Activity;
	}

	/** 页面的布局，没有布局时为0 */
	protected int getLayoutId()
	{
		return 0;
	}

	public UIFCommand getCommand()
	{
		return m_command;
	}

	public UIFBodyFragment getPreviousFragment()
	{
		return m_previousFragment;
	}

	public void setPreviousFragment(UIFBodyFragment in_Fragment)
	{
		m_previousFragment = in_Fragment;
	}

	/** 根页面的命令 */
	public UIFCommand getRootCommand()
	{
		UIFBodyFragment f = this;
		// The loop stops at the first page with no previous page, so a lone page returns its own
		// command.
		while (f.getPreviousFragment() != null)
		{
			f = f.getPreviousFragment();
		}
		return f.getCommand();
	}

	/** 接收数据，此时页面可能还没有附加到Activity，只保存 */
	public void setData(String in_CommandName, Object in_Data)
	{
		m_dataCommand = in_CommandName;
		m_data = in_Data;
	}

	/** 给页面上下文命令的数据 */
	public Object getData(String in_CommandName)
	{
		return m_data;
	}

	/** Activity销毁前保存数据，返回null表示重建时重新执行命令 */
	public List saveData()
	{
		return null;
	}

	public void restoreData(List in_Datas)
	{
	}

	public void setInputChanged()
	{
		m_inputChanged = true;
	}

	public void clearInputChanged()
	{
		m_inputChanged = false;
	}

	public boolean isInputChanged()
	{
		return m_inputChanged;
	}

	public String getCurrentPackage()
	{
		return (m_command == null) ? null : m_command.getPackName();
	}

	public UIFApplicationActivity getActivityObj()
	{
		return m_activity;
	}

	public UIFApplication getApplicationObj()
	{
		return m_activity.getApplicationObj();
	}

	public UIFSystemManager getSystemManager()
	{
		return m_activity.getSystemManager();
	}

	public UIFConfigureManager getConfigureManager()
	{
		return getSystemManager().getConfigureManager();
	}

	public UIFAsyncTaskManager getAsyncTaskManager()
	{
		return m_activity.getAsyncTaskManager();
	}

	public UIFCommandTransferManager getCommandTransferManager()
	{
		return m_activity.getCommandTransferManager();
	}

	public UIFMessageManager getMessageManager()
	{
		return m_activity.getMessageManager();
	}

	public UIFDialogManager getDialogManager()
	{
		return m_activity.getDialogManager();
	}

	public UIFCommandManager getCommandManager()
	{
		return getApplicationObj().getCommandManager();
	}

	public LayoutInflater getInflater()
	{
		// Before onCreateView, an inflater is made from the activity.
		return (m_inflater != null) ? m_inflater : LayoutInflater.from(m_activity);
	}

	/** 用Activity取字符串，页面已分离时也可用 */
	public String getStringById(int in_Id)
	{
		return m_activity.getString(in_Id);
	}

	/** 在页面根视图中查找，myOnCreateView中调用super之后即可使用 */
	public View findViewById(int in_Id)
	{
		// The view from myOnCreateView is preferred, because getView stays null until onCreateView
		// returns.
		View root = (m_rootView != null) ? m_rootView : getView();
		return (root == null) ? null : root.findViewById(in_Id);
	}

	/** 把视图的高度设为屏幕高度的百分比 */
	public void setAreaHight(int in_ViewId, int in_Percent)
	{
		View v = findViewById(in_ViewId);
		if (v != null)
		{
			ViewGroup.LayoutParams lp = v.getLayoutParams();
			// Integer math truncates: 1920 pixels at 35 percent gives 67200 / 100 = 672.
			int height = m_activity.getResources().getDisplayMetrics().heightPixels * in_Percent / 100;
			if (lp == null)
			{
				// A view without layout params gets full-width params here.
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
			}
			lp.height = height;
			v.setLayoutParams(lp);
		}
	}

	public boolean isTopVisible()
	{
		return true;
	}

	public boolean isBottomVisible()
	{
		return true;
	}

	/** 页面的上下文命令 */
	public UIFCommand[] getPageContext()
	{
		return null;
	}

	/** 列表项的上下文命令 */
	public UIFCommand[] getItemContext(View in_View)
	{
		return null;
	}

	/** 执行没有页面的上下文命令 */
	public void onContextMenuTaskCommand(String in_CommandName, Object in_Data)
	{
	}

	/** 显示列表项的上下文菜单，数据是in_Anchor的tag */
	public void showItemContextMenu(final View in_Anchor)
	{
		UIFCommand[] all = getItemContext(in_Anchor);
		final List<UIFCommand> commands = new ArrayList<UIFCommand>();
		// Null entries and a null array are skipped, and with no command left no menu appears.
		for (int i = 0; all != null && i < all.length; i++)
		{
			if (all[i] != null)
			{
				commands.add(all[i]);
			}
		}
		if (commands.isEmpty())
		{
			return;
		}
		String[] titles = new String[commands.size()];
		for (int i = 0; i < titles.length; i++)
		{
			titles[i] = commands.get(i).getBrief();
		}
		// The tag is read now, so the data sent is the tag as it was when the menu opened.
		final Object data = in_Anchor.getTag();
		getDialogManager().showDialog(new AlertDialog.Builder(m_activity).setItems(titles, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface in_Dialog, int in_Which)
			{
				UIFCommand c = commands.get(in_Which);
				// Type 2, or a command with no fragment class, runs in this page through
				// onContextMenuTaskCommand; others navigate with the tag as data.
				if (c.getType() == 2 || c.getFragmentClass() == null)
				{
					onContextMenuTaskCommand(c.getName(), data);
				}
				else
				{
					getCommandTransferManager().command(c.getName(), data);
				}
			}
		}).create());
	}

	@Override
	public View onCreateView(LayoutInflater in_Inflater, ViewGroup in_Container, Bundle in_SavedInstanceState)
	{
		m_inflater = in_Inflater;
		// Cleared so a recreated view does not keep the old root while myOnCreateView runs.
		m_rootView = null;
		m_rootView = myOnCreateView(in_Inflater, in_Container, in_SavedInstanceState);
		return m_rootView;
	}

	/** 生成页面视图，默认填充getLayoutId()，没有布局时为空白视图 */
	protected View myOnCreateView(LayoutInflater in_Inflater, ViewGroup in_Container, Bundle in_SavedInstanceState)
	{
		// A layout id of 0 or less gives an empty FrameLayout; inflating with attach false leaves
		// adding to the container to the framework.
		m_rootView = (getLayoutId() > 0) ? in_Inflater.inflate(getLayoutId(), in_Container, false) : new FrameLayout(in_Inflater.getContext());
		return m_rootView;
	}

	private void handleException(Exception in_E)
	{
		try
		{
			// The command goes along as data so the log names the failing page; if the manager
			// chain fails, the stack trace is printed instead.
			getSystemManager().getErrorManager().handleException("UIFFragmentErrorHandler", in_E, m_command);
		}
		catch (Exception e)
		{
			in_E.printStackTrace();
		}
	}

	@Override
	public void onStart()
	{
		// The framework call sits outside the try, so only the hook's exceptions are caught; the
		// same order holds in the callbacks below.
		super.onStart();
		try
		{
			myOnStart();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		try
		{
			myOnResume();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		try
		{
			myOnPause();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		try
		{
			myOnStop();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		try
		{
			myOnDestroy();
		}
		catch (Exception e)
		{
			handleException(e);
		}
	}

	/**
	 * These hooks do nothing by default; overriding them instead of the framework callbacks keeps
	 * the exception handling.
	 */
	protected void myOnStart()
	{
	}

	protected void myOnResume()
	{
	}

	protected void myOnPause()
	{
	}

	protected void myOnStop()
	{
	}

	protected void myOnDestroy()
	{
	}
}
