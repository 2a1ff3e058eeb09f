/*
 * Base for border fragments: onCreate runs the init hook once, onCreateView inflates the
 * subclass's layout and keeps its root, and findViewById searches that root. The helpers reach the
 * error manager, the command manager and strings through the owning activity, which they cast to
 * UIFApplicationActivity, so the fragment has to be attached to that activity type.
 */
package com.melvalor.android.engine.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.melvalor.android.engine.activity.UIFApplicationActivity;
import com.melvalor.android.engine.command.UIFCommandManager;
import com.melvalor.android.engine.error.UIFErrorManager;

/**
 * 边框页面（顶栏、底栏）的基类，名字就是页面的tag
 */
public abstract class UIFBorderFragment extends Fragment
{
	/**
	 * Set in onCreateView; findViewById prefers it because getView() is still null until
	 * onCreateView has returned.
	 */
	private View m_rootView = null;

	public UIFBorderFragment()
	{
	}

	/** 边框页面的名字，即添加时的tag */
	public String getName()
	{
		return getTag();
	}

	protected abstract int getLayoutId();

	/** 附加到Activity后调用一次 */
	protected void init()
	{
	}

	@Override
	public void onCreate(Bundle in_SavedInstanceState)
	{
		super.onCreate(in_SavedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater in_Inflater, ViewGroup in_Container, Bundle in_SavedInstanceState)
	{
		// attachToRoot is false, so the container only supplies layout params and the fragment
		// manager adds the view itself.
		m_rootView = in_Inflater.inflate(getLayoutId(), in_Container, false);
		return m_rootView;
	}

	/** 主体页面切换完毕后调用 */
	public void onSetCurrentBodyFragment(UIFBodyWithBorderFragment in_Fragment)
	{
	}

	protected UIFApplicationActivity getActivityObj()
	{
		return (UIFApplicationActivity) getActivity();
	}

	protected UIFErrorManager getErrorManager()
	{
		return getActivityObj().getSystemManager().getErrorManager();
	}

	protected UIFCommandManager getCommandManager()
	{
		return getActivityObj().getApplicationObj().getCommandManager();
	}

	protected String getStringById(int in_Id)
	{
		return getActivityObj().getString(in_Id);
	}

	protected View findViewById(int in_Id)
	{
		View root = (m_rootView != null) ? m_rootView : getView();
		return (root == null) ? null : root.findViewById(in_Id);
	}
}
